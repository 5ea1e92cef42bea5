final class Animation {
    Animation(byte[] data) {
    }
}
