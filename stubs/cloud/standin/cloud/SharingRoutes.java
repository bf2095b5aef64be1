package standin.cloud;

final class SharingRoutes {
    static void register(Cloud cloud) {
    }
}
