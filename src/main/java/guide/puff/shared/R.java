package guide.puff.shared;

public final class R {
    private R() {
    }
}
