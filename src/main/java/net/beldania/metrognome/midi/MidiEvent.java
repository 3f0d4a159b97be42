package net.beldania.metrognome.midi;

/** One channel-voice event (note-on/off) or a tempo meta event, with its absolute tick. */
public record MidiEvent(long tick, int seq, int status, int channel, int key, int velocity,
    int metaType, int tempoUs) {
  /** Tempo meta type (FF 51 03). */
  public static final int META_TEMPO = 0x51;

  /**
   * Only meta type decides; tempoUs is read only when this is true.
   */
  public boolean isTempo() {
    return metaType == META_TEMPO;
  }
}
