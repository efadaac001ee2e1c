/*
 * Tracks one startup attempt at a time. begin starts LOADING and returns a new generation token;
 * visible, ready and fail act only with the current token while the phase is LOADING or VISIBLE,
 * so late callbacks from an older attempt or after invalidate return false and change nothing.
 */
package ar.com.lanvino.app;

final class StartupSession {
  enum Phase {
    IDLE,
    LOADING,
    VISIBLE,
    READY,
    FAILED
  }

  private Phase phase = Phase.IDLE;
  private long generation;

  long begin() {
    phase = Phase.LOADING;
    return ++generation;
  }

  boolean pending(long token) {
    return generation == token && (phase == Phase.LOADING || phase == Phase.VISIBLE);
  }

  boolean visible(long token) {
    if (!pending(token)) return false;
    phase = Phase.VISIBLE;
    return true;
  }

  boolean ready(long token) {
    if (!pending(token)) return false;
    phase = Phase.READY;
    return true;
  }

  boolean fail(long token) {
    if (!pending(token)) return false;
    phase = Phase.FAILED;
    return true;
  }

  boolean isReady() {
    return phase == Phase.READY;
  }

  void invalidate() {
    generation++;
    phase = Phase.IDLE;
  }
}
