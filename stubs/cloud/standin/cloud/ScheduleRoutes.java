package standin.cloud;

final class ScheduleRoutes {
    static void register(Cloud cloud) {
    }
}
