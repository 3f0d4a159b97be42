/*
 * Builds small Standard MIDI files in memory for the tests through javax.sound.midi, at 480 ticks
 * a beat. The constructor makes track 0 and puts the opening tempo on it. `track` appends a named
 * track and returns its index, which `note` and `melody` then write into. `bytes` serialises the
 * sequence as a type 1 file, and `write` saves those bytes to disk.
 */
package net.beldania.metrognome;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/** Standard MIDI files for the tests, written by javax.sound.midi at 480 ticks a beat; track 0 holds the tempo. */
public final class TestMidi {
    /**
     * Every builder method adds events to this one sequence, so tracks and events pile up in call
     * order.
     */
    private final Sequence seq;

    public TestMidi(int usPerBeat) throws Exception {
        seq = new Sequence(Sequence.PPQ, 480);
        seq.createTrack();
        tempo(0, usPerBeat);
    }

    /** A tempo change on track 0. */
    public TestMidi tempo(long tick, int usPerBeat) throws Exception {
        // The tempo meta event carries microseconds per beat as three big-endian bytes; 500_000
        // gives 120 BPM.
        byte[] us = {(byte) (usPerBeat >> 16), (byte) (usPerBeat >> 8), (byte) usPerBeat};
        seq.getTracks()[0].add(new MidiEvent(new MetaMessage(0x51, us, 3), tick));
        return this;
    }

    /** A new named track; returns its index. */
    public int track(String name) throws Exception {
        Track t = seq.createTrack();
        byte[] b = name.getBytes(StandardCharsets.UTF_8);
        // Meta type 0x03 is the track name; Smf reads it back into `trackNames`.
        t.add(new MidiEvent(new MetaMessage(0x03, b, b.length), 0));
        // The new track is always last, so its index is the track count minus one.
        return seq.getTracks().length - 1;
    }

    public TestMidi note(int track, int key, long tick, long length) throws Exception {
        Track t = seq.getTracks()[track];
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, key, 100), tick));
        // The note-off lands `length` ticks after the note-on, on channel 0.
        t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, key, 0), tick + length));
        return this;
    }

    /** Keys one after another, a beat each. */
    public TestMidi melody(int track, int... keys) throws Exception {
        // Key i starts at i*480 and lasts 480 ticks, so each note-off meets the next note-on; keys
        // 60, 62 give spans 0-480 and 480-960.
        for (int i = 0; i < keys.length; i++) note(track, keys[i], i * 480L, 480);
        return this;
    }

    public byte[] bytes() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Type 1 writes a multi-track file, keeping track 0 for tempo apart from the note tracks.
        MidiSystem.write(seq, 1, out);
        return out.toByteArray();
    }

    public Path write(Path file) throws Exception {
        return Files.write(file, bytes());
    }
}
