/*
 * Builds an MP4 for tests by taking the first track of the bundled sample.mp4, appending it to
 * itself COPIES times with mp4parser, and writing the result to the given file.
 */
package com.welsalor.screenrecorder;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/** Test data: a recording made of COPIES runs of sample.mp4's video track (3 s, 64x48). */
public final class SampleVideo {
    /** sample.mp4 repeated this often: the lists skip (and delete) files of 100000 bytes or less. */
    public static final int COPIES = 20;
    public static final int SAMPLE_FRAMES = 30;

    private SampleVideo() {
    }

    /**
     * Writes the appended movie to out, replacing its content; IOException comes from the resource
     * copy, the parse or the write.
     */
    public static void write(File out) throws IOException {
        // MovieCreator.build takes a file path, so the classpath resource is first copied to a
        // temporary file.
        File sample = File.createTempFile("sample", ".mp4");
        try (InputStream in = SampleVideo.class.getResourceAsStream("/sample.mp4")) {
            Files.copy(in, sample.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Track[] runs = new Track[COPIES];
        // Arrays.fill puts the same Track object in every slot, so AppendTrack plays that one
        // track COPIES times in a row: 20 runs of 3 s give 60 s.
        Arrays.fill(runs, MovieCreator.build(sample.getPath()).getTracks().get(0));
        Movie movie = new Movie();
        movie.addTrack(new AppendTrack(runs));
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // DefaultMp4Builder lays out the boxes for the single appended track and writes them
            // through the file's channel.
            new DefaultMp4Builder().build(movie).writeContainer(stream.getChannel());
        }
    }
}
