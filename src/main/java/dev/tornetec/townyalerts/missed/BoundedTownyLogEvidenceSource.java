/*
 * Checks a Towny log file for a DailyTimerTask completion line whose clock time lands near an
 * expected cycle instant. It reads at most the last 2 MiB of the file and scans at most the last
 * 20,000 lines of that tail. A missing file, a symbolic link, a read error or an unparseable time
 * each yields false.
 */
package dev.tornetec.townyalerts.missed;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BoundedTownyLogEvidenceSource implements LogEvidenceSource {

    /**
     * This is 2 * 1024 * 1024 bytes, which also keeps the int cast of the buffer size in range.
     */
    static final int MAX_BYTES = 2_097_152;
    static final int MAX_LINES = 20_000;
    private static final Pattern LINE = Pattern.compile(
            "^\\[(\\d{2}:\\d{2}:\\d{2})].*\\[Towny] Towny DailyTimerTask took \\d+ms to process\\.$");
    private final Path log;
    /**
     * Counts every call, including calls that return early; it is read only through inspections().
     */
    private int inspections;

    public BoundedTownyLogEvidenceSource(Path log) {
        this.log = log;
    }

    @Override
    public boolean confirmsCycle(Instant expected, long toleranceMillis) {
        this.inspections++;
        if (!Files.isRegularFile(log, LinkOption.NOFOLLOW_LINKS)) return false;
        try (SeekableByteChannel channel = Files.newByteChannel(log, StandardOpenOption.READ)) {
            long size = channel.size();
            // Example: a 5,000,000-byte file gives start 2,902,848 and a 2,097,152-byte buffer,
            // while a 1,000-byte file is read whole from position 0.
            long start = Math.max(0, size - MAX_BYTES);
            channel.position(start);
            ByteBuffer buffer = ByteBuffer.allocate((int) (size - start));
            while (buffer.hasRemaining() && channel.read(buffer) > 0) {
                // read until the buffer is full or the channel is exhausted
            }
            buffer.flip();
            String text = StandardCharsets.UTF_8.decode(buffer).toString();
            String[] lines = text.split("\\R");
            // Skip the first line when reading from the middle of the file, it may be partial.
            int first = Math.max(start > 0 ? 1 : 0, lines.length - MAX_LINES);
            ZoneId zone = ZoneId.systemDefault();
            LocalDate expectedDate = expected.atZone(zone).toLocalDate();
            for (int i = first; i < lines.length; i++) {
                Matcher matcher = LINE.matcher(lines[i]);
                if (!matcher.matches()) continue;
                // Log lines carry only a clock time, so the time is placed on the expected
                // instant's local date in the system zone before the two are compared.
                Instant found = ZonedDateTime.of(expectedDate, LocalTime.parse(matcher.group(1)), zone)
                        .toInstant();
                if (Math.abs(found.toEpochMilli() - expected.toEpochMilli()) <= toleranceMillis) {
                    return true;
                }
            }
            return false;
        } catch (IOException | DateTimeException exception) {
            return false;
        }
    }

    int inspections() {
        return this.inspections;
    }
}
