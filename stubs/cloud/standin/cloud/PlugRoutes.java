package standin.cloud;

final class PlugRoutes {
    static void register(Cloud cloud) {
    }
}
