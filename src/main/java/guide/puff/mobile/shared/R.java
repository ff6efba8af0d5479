package guide.puff.mobile.shared;

public final class R {
    private R() {
    }
}
