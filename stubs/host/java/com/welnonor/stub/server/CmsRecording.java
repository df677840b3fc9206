package com.welnonor.stub.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the CMS/stream server stand-in: one stored recording in CMS format (global header lines,
 * a blank line, then "--boundary" parts with ts/t/f/l headers and l payload bytes, closed by
 * "--boundary--"). Read by the l: lengths, so payloads may hold any bytes. Also writes parts in the
 * same format for the streams the server sends.
 */
public class CmsRecording {

    public static class Block {
        public final long ts;
        public final String track;
        public final String format;
        public final byte[] data;

        public Block(long ts, String track, String format, byte[] data) {
            this.ts = ts;
            this.track = track;
            this.format = format;
            this.data = data;
        }
    }

    public final byte[] bytes;
    public final Map<String, String> header = new LinkedHashMap<>();
    /** Media blocks in file order (the index part is left out). */
    public final List<Block> blocks;

    public CmsRecording(byte[] bytes) {
        this.bytes = bytes;
        int[] pos = {0};
        String line;
        while (!(line = readLine(bytes, pos)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                header.put(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        String boundary = "--" + header.get("boundary");
        List<Block> list = new ArrayList<>();
        while (pos[0] < bytes.length) {
            line = readLine(bytes, pos);
            if (line.isEmpty()) {
                continue;
            }
            if (!line.startsWith(boundary) || line.equals(boundary + "--")) {
                break;
            }
            Map<String, String> part = new LinkedHashMap<>();
            while (!(line = readLine(bytes, pos)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    part.put(line.substring(0, colon), line.substring(colon + 1));
                }
            }
            if (!part.containsKey("l")) {
                // the index part: its lines run to the closing boundary
                break;
            }
            int length = Integer.parseInt(part.get("l"));
            byte[] data = new byte[length];
            System.arraycopy(bytes, pos[0], data, 0, length);
            pos[0] += length;
            list.add(new Block(Long.parseLong(part.get("ts")), part.get("t"), part.get("f"), data));
        }
        blocks = Collections.unmodifiableList(list);
    }

    private static String readLine(byte[] bytes, int[] pos) {
        int start = pos[0];
        int end = start;
        while (end < bytes.length && bytes[end] != '\n') {
            end++;
        }
        pos[0] = Math.min(end + 1, bytes.length);
        int stop = end > start && bytes[end - 1] == '\r' ? end - 1 : end;
        return new String(bytes, start, Math.max(0, stop - start), StandardCharsets.UTF_8);
    }

    public long baseTimestamp() {
        return Long.parseLong(header.get("ts"));
    }

    public String track() {
        return header.get("track");
    }

    /** Time from the first block to one frame after the last, so that a loop keeps the spacing. */
    public long loopLength() {
        if (blocks.isEmpty()) {
            return 1000;
        }
        long first = blocks.get(0).ts;
        long last = blocks.get(blocks.size() - 1).ts;
        long step = 1000;
        for (Block block : blocks) {
            if (block.ts > first) {
                step = block.ts - first;
                break;
            }
        }
        return last - first + step;
    }

    public static byte[] streamHeader(String boundary, long ts, String track, long duration) {
        StringBuilder builder = new StringBuilder();
        builder.append("format:cms\r\n");
        builder.append("boundary:").append(boundary).append("\r\n");
        builder.append("ts:").append(ts).append("\r\n");
        builder.append("track:").append(track).append("\r\n");
        if (duration > 0) {
            builder.append("duration:").append(duration).append("\r\n");
        }
        builder.append("\r\n");
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] part(String boundary, long ts, Block block) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String head = "--" + boundary + "\r\nts:" + ts + "\r\nt:" + block.track + "\r\nf:" + block.format
                + "\r\nl:" + block.data.length + "\r\n\r\n";
        byte[] headBytes = head.getBytes(StandardCharsets.UTF_8);
        out.write(headBytes, 0, headBytes.length);
        out.write(block.data, 0, block.data.length);
        out.write('\r');
        out.write('\n');
        return out.toByteArray();
    }

    public static byte[] end(String boundary) {
        return ("--" + boundary + "--").getBytes(StandardCharsets.UTF_8);
    }
}
