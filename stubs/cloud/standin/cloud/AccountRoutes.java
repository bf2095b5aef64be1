package standin.cloud;

final class AccountRoutes {
    static void register(Cloud cloud) {
    }
}
