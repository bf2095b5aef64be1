package standin.cloud;

final class CoreRoutes {
    static void register(Cloud cloud) {
    }
}
