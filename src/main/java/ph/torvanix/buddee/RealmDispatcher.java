/*
 * The private constructor keeps other classes from creating instances of this class.
 */
package ph.torvanix.buddee;

public class RealmDispatcher {
	
	private static RealmDispatcher realmdispatchObj;
	
	private RealmDispatcher(){}

}
