package ph.torvanix.buddee.validation;

/**
 * Form validation helper held by EmailRegistration. The registration rules themselves (email,
 * password, mobile) are still checked by EmailRegistration's own methods; nothing is called here.
 */
public class Validation {

    public Validation() {
    }
}
