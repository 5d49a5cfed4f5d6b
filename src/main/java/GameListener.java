/**
 * Receives the result of a background request: HttpDownloader calls onEvent with the request type
 * and its outcome.
 */
public interface GameListener {
    void onEvent(int eventType, int detail);
}
