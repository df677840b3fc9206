/*
 * Parses a byte stream fed in arbitrary chunks with a four-state machine, whose position, partial
 * lines and partial payloads persist between parser calls. CRLF-terminated header lines set
 * format, base timestamp, boundary, tracks, duration and index fields until an empty line. After
 * that, each part is a boundary, then header lines giving track id, timestamp, length and format,
 * then a payload that ends at the first CRLF-dash-dash after its declared length. Track 0 index
 * payloads and other tracks' payloads reach the listener through separate callbacks. reset must
 * run before the first parser call, because mState starts out null.
 */
package com.welnonor.detector.parser;

import android.text.TextUtils;
import android.util.Log;

import com.welnonor.detector.entity.Error;
import com.welnonor.detector.listener.ParserListener;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class CMSParser implements Parser{

    private static final String TAG = "CMSParser";
    /**
     * Caps both a single header line and a whole payload plus its four terminator bytes; a longer
     * payload overflows and stops parsing.
     */
    private static final int MAX_IMAGE = 524288; // 512KB
    /**
     * Null until reset, so switching on it in parser fails if reset was never called.
     */
    private State mState; // 解析类型

    /**
     * Shared scratch space: it collects the current line in both header states, and the payload
     * plus its trailing CRLF-dash-dash in CMS_PART_BLOCK.
     */
    private ByteBuffer mByteBuffer = ByteBuffer.allocate(MAX_IMAGE);
    private String mBoundary;
    /**
     * Index of the next expected boundary byte; matching can start at 2 or 4 when earlier bytes of
     * the boundary were already consumed by another state.
     */
    private int mCompareIndex;
    /**
     * Counts '-' bytes that failed to match the boundary; the second one ends the stream.
     */
    private byte mEndIndex;
    private byte[] mBoundaryBytes;
    /**
     * Stream offset of the byte being handled: reset sets -1 and each byte adds one before
     * dispatch, so the first byte is offset 0.
     */
    private int mBlockOffset;
    private String baseTimestamp;
    private String format;
    private Map<String, String> mTrackMap;
    /**
     * Checked before every byte, so stopping takes effect at the next byte even in the middle of a
     * chunk.
     */
    private boolean mStopParser;

    private long duration;
    private long indexShift;
    private long indexSize;
    private String partTrackId;
    private String partTimestamp;
    private String partLen;
    private String partFormat;

    private ParserListener mParserListener;
    private boolean DEBUG = false;
    private static final Charset UTF_8 = Charset.forName("UTF-8");


    @Override
    public void setParserListener(ParserListener listener) {
        this.mParserListener = listener;
    }

    /**
     * Returns to CMS_HEADER and clears the boundary, counters and track map; it reallocates the
     * buffer and map if release dropped them, so it also revives a released parser.
     */
    @Override
    public void reset() {
        mState = State.CMS_HEADER;
        if(mByteBuffer == null){
            mByteBuffer = ByteBuffer.allocate(MAX_IMAGE);
        }else{
            mByteBuffer.clear();
        }
        mBoundary = null;
        mCompareIndex = 0;
        mBlockOffset = -1;
        mEndIndex = 0;
        baseTimestamp = null;
        if(mTrackMap == null){
            mTrackMap = new HashMap<>();
        }else{
            mTrackMap.clear();
        }
        mStopParser = false;
    }

    /**
     * Only raises the flag; buffered bytes and state stay, and only reset or clearCache lowers it
     * again.
     */
    @Override
    public void stopParser() {
        mStopParser = true;
    }

    /**
     * Empties the buffer and resumes in CMS_PART_HEADER, so the next bytes fed must begin with a
     * part header line rather than a boundary; the global header, boundary, track map and running
     * offset are kept.
     */
    @Override
    public void clearCache() {
        if(mByteBuffer != null){
            mByteBuffer.clear();
        }
        mStopParser = false;
        mCompareIndex = 0;
        mState = State.CMS_PART_HEADER;
    }

    /**
     * Raises the stop flag and empties buffer and track map but leaves mState, so parsing
     * continues only after reset or clearCache, and after clearCache block data carries null
     * codecs.
     */
    @Override
    public void stop() {
        mStopParser = true;
        if(mByteBuffer != null){
            mByteBuffer.clear();
        }
        if(mTrackMap != null){
            mTrackMap.clear();
        }
    }

    /**
     * Drops buffer and track map; parser would then fail on the null buffer, so reset has to come
     * first.
     */
    @Override
    public void release() {
        if(mByteBuffer != null){
            mByteBuffer.clear();
            mByteBuffer = null;
        }
        if(mTrackMap != null){
            mTrackMap.clear();
            mTrackMap = null;
        }
    }

    /**
     * Per stream the states run CMS_HEADER once, then CMS_DETECT_BOUNDARY, CMS_PART_HEADER and
     * CMS_PART_BLOCK for each part.
     */
    private enum State {
        CMS_HEADER, // 全局帧头
        CMS_DETECT_BOUNDARY, // 检测分隔符
        CMS_PART_HEADER, // 块数据头
        CMS_PART_BLOCK // 块数据
    }

    /**
     * Handles the chunk one byte at a time, so a boundary, header line or payload may be split
     * across any number of calls.
     */
    @Override
    public void parser(byte[] buffer) {
        // 轮询解析数据流
        for (byte b : buffer) {
            // 停止解析
            if(mStopParser){
                return;
            }
            mBlockOffset += 1;
            switch (mState){
                case CMS_HEADER:
                    // CR bytes are skipped, so a line ends at LF whether or not a CR precedes it.
                    if(b != '\r'){ // b != 13
                        if(b == '\n'){ // b == 10
                            int len = mByteBuffer.position();
                            // An empty line ends the global header. Its CRLF stands for the first
                            // two boundary bytes, so matching starts at index 2, with the leading
                            // '--'.
                            if(len == 0){
                                mState = State.CMS_DETECT_BOUNDARY;
                                mCompareIndex = 2;
                                if(DEBUG)Log.v(TAG, "CMS_DETECT_BOUNDARY");
                                if (mParserListener != null){
                                    mParserListener.onAfterParserHeader(format, baseTimestamp, duration, indexShift, indexSize);
                                }
                                continue;
                            }
                            byte[] line = new byte[len];
                            mByteBuffer.position(0);

                            mByteBuffer.get(line, 0, len);

                            String value = new String(line, UTF_8);
                            Log.d(TAG, "" + value);
                            // fieldValue skips the key plus one separator character; for example,
                            // 'ts:1234' with start 3 gives '1234'.
                            if(value.startsWith("format")){
                                format = fieldValue(value, 7);
                            }else if(value.startsWith("ts")){
                                baseTimestamp = fieldValue(value, 3);
                            }else if(value.startsWith("boundary")){
                                // The stored boundary carries the CRLF before '--' and after the
                                // value, so it also matches the line break that ends each payload.
                                mBoundary = "\r\n--" + fieldValue(value, 9) + "\r\n";
                                mBoundaryBytes = mBoundary.getBytes();
                            }else if(value.startsWith("track")){
                                parserTrack(fieldValue(value, 6));
                            }else if(value.startsWith("duration")){
                                String durationValue = fieldValue(value, 9);
                                // A non-numeric value is printed and the field keeps its previous
                                // value; index-shift and index-size below behave the same way.
                                try {
                                    duration = Long.valueOf(durationValue);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }else if(value.startsWith("index-shift")){
                                String indexShiftValue = fieldValue(value, 12);
                                try {
                                    indexShift = Long.valueOf(indexShiftValue);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }else if(value.startsWith("index-size")){
                                String indexSizeValue = fieldValue(value, 11);
                                try {
                                    indexSize = Long.valueOf(indexSizeValue);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                            mByteBuffer.clear();
                        }else{ // 填充 mByteBuffer
                            // On overflow the byte is dropped and an error is reported, but
                            // parsing goes on; part header lines are handled the same way.
                            try {
                                mByteBuffer.put(b);
                            } catch (BufferOverflowException e) {
                                e.printStackTrace();
                                if(mParserListener != null){
                                    mParserListener.onParserError(Error.bufferOverflowException());
                                }
                            }
                        }
                    }
                    break;
                case CMS_DETECT_BOUNDARY:
                    // Without a boundary header line nothing can be split into parts, so the chunk
                    // is abandoned; the state stays, so later chunks report the same error.
                    if(TextUtils.isEmpty(mBoundary)){
                        Log.e(TAG, "Boundary Is Empty!");
                        if(mParserListener != null){
                            mParserListener.onParserError(Error.boundaryNotFound());
                        }
                        return;
                    }
                    // Example with boundary '\r\n--XYZ\r\n' and index 4 after a payload: X, Y and
                    // Z advance to 7, then CRLF reaches 9 and completes it, while a closing '--'
                    // instead fails twice against '\r' and ends the stream.
                    if(b == mBoundaryBytes[mCompareIndex]){
                        mCompareIndex += 1;
                    }else{
                        // A non-matching '-' leaves mCompareIndex where it is; any other mismatch
                        // restarts matching at 0.
                        if(b == '-'){
                            mEndIndex += 1;
                            if(mEndIndex == 2){
                                mEndIndex = 0;
                                Log.w(TAG, "End of Stream!");
                                if(mParserListener != null){
                                    mParserListener.onEndOfParserStream();
                                }
                                return;
                            }
                        }else{
                            mCompareIndex = 0;
                        }
                    }

                    // The whole boundary, including its trailing CRLF, has been seen, so part
                    // header lines follow.
                    if(mCompareIndex == mBoundaryBytes.length){
                        mCompareIndex = 0;
                        mState = State.CMS_PART_HEADER;
                        if(DEBUG)Log.v(TAG, "CMS_PART_HEADER");
                    }
                    break;
                case CMS_PART_HEADER:
                    if(b != '\r'){ // b != 13
                        if(b == '\n'){
                            int len = mByteBuffer.position();
                            // The empty line ends the part header; the buffer is already cleared,
                            // so the payload starts with the next byte.
                            if(len == 0){
                                mState = State.CMS_PART_BLOCK;
                                if(DEBUG)Log.v(TAG, "CMS_PART_BLOCK");
                                continue;
                            }
                            byte[] line = new byte[len];
                            mByteBuffer.position(0);

                            mByteBuffer.get(line, 0, len);

                            String value = new String(line, UTF_8);
                            if(DEBUG) Log.i(TAG, "" + value);
                            // Prefix order matters: 'l' and 'f' match any line starting with those
                            // letters, so longer keys must be tested before them.
                            if(value.startsWith("t:")){
                                partTrackId = fieldValue(value, 2);
                            }else if(value.startsWith("ts:")){
                                partTimestamp = fieldValue(value, 3);
                            }else if(value.startsWith("l")){
                                partLen = fieldValue(value, 2);
                            }else if(value.startsWith("f")){
                                partFormat = fieldValue(value, 2);
                            }else if(value.startsWith("tag")){
                                String partTagName = fieldValue(value, 4);
                            }

                            mByteBuffer.clear();
                        }else{ // 填充 mByteBuffer
                            try {
                                mByteBuffer.put(b);
                            } catch (BufferOverflowException e) {
                                e.printStackTrace();
                                if(mParserListener != null){
                                    mParserListener.onParserError(Error.bufferOverflowException());
                                }
                            }
                        }
                    }
                    break;
                case CMS_PART_BLOCK:
                    try {
                        mByteBuffer.put(b);
                    } catch (BufferOverflowException e) {
                        e.printStackTrace();
                        // The block's end can no longer be stored: stop until reset() or clearCache().
                        mStopParser = true;
                        if(mParserListener != null){
                            mParserListener.onParserError(Error.bufferOverflowException());
                        }
                        return;
                    }
                    // CR and LF are only stored; the end test runs when a '-' arrives as the
                    // possible last byte of CRLF-dash-dash.
                    if(b == '\r' || b == '\n'){

                    }else if(b == '-'){
                        // 可能结束，判断是否已经是 \r\n--
                        int len = mByteBuffer.position();
                        // The block ends at the first \r\n-- after its declared l: length, so a
                        // payload may hold those bytes. len - 1 is the '-' just stored.
                        if(len > 3 && len - 4 >= parseNumber(partLen)){
                            // Example: payload 'AB' buffers as 'AB\r\n--' with len 6; bytes 2 to 4
                            // are CR, LF and '-', so data gets 2 bytes.
                            byte b1 = mByteBuffer.get(len - 4);
                            byte b2 = mByteBuffer.get(len - 3);
                            byte b3 = mByteBuffer.get(len - 2);
                            if(b1 == '\r' && b2 == '\n' && b3 == '-'){
                                // The payload is copied out so the buffer can be cleared for the
                                // next part.
                                byte[] data = new byte[len - 4];
                                mByteBuffer.position(0);
                                mByteBuffer.get(data, 0, data.length);

                                // 回调
                                if (mParserListener != null){
                                    // 轨道0只回调索引数据
                                    if(!TextUtils.isEmpty(partTrackId) && partTrackId.equals("0")){
                                        if(!TextUtils.isEmpty(partFormat) && partFormat.equalsIgnoreCase("index")){
                                            mParserListener.onParserIndex(data.length, data);
                                        }
                                    }else{
                                        // The codec comes from the header's track map and is null
                                        // for an unlisted id; mBlockOffset sits on the second '-',
                                        // so minus 4 is the stream offset of the payload's last
                                        // byte.
                                        mParserListener.onParserBlockData(partTrackId, mTrackMap.get(partTrackId), partTimestamp, partFormat, data.length, data, mBlockOffset - 4);
                                    }
                                }

                                mByteBuffer.clear();

                                mState = State.CMS_DETECT_BOUNDARY;
                                // The terminator's CRLF and '--' are the first four boundary
                                // bytes, so matching resumes at the boundary value.
                                mCompareIndex = 4;
                                if(DEBUG)Log.v(TAG, "CMS_DETECT_BOUNDARY");
                            }
                        }

                    }
                    break;
                    default:
                        break;
            }
        }
    }


    /**
     * Returns the text after position start, or an empty string for a shorter line; callers pass
     * the key length plus one to skip the key and its separator.
     */
    private static String fieldValue(String line, int start) {
        return line.length() >= start ? line.substring(start) : "";
    }

    /**
     * Returns 0 for null or non-numeric input, so a missing l line lets a payload end at its first
     * CRLF-dash-dash.
     */
    private static int parseNumber(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Splits on ASCII or full-width semicolons into tracks, and each track on commas into items;
     * 'id=1,codec=h264,rate=25,width=640,height=480;id=2,codec=alaw,rate=8000' gives
     * detectH264(25, 640, 480), then detectAlaw(8000), and maps 1 to h264 and 2 to alaw.
     */
    private void parserTrack(String value) {
        if(TextUtils.isEmpty(value)){
            return;
        }
        // The raw value is passed on before it is split.
        if(mParserListener != null){
            mParserListener.onTrack(value);
        }
        String[] split = value.split("[;；]");
        for (String s : split){
            String[] info = s.split(",");
            String id = null;
            String codec = null;
            // A missing or non-numeric rate, width or height stays 0.
            int rate = 0;
            int width = 0;
            int height = 0;
            for (String data : info){
                if(!TextUtils.isEmpty(data)){
                    if(data.startsWith("id")){
                        id = fieldValue(data, 3);
                    }else if(data.startsWith("codec")){
                        codec = fieldValue(data, 6);
                    }else if(data.startsWith("rate")){
                        String rateStr = fieldValue(data, 5);
                        if(!TextUtils.isEmpty(rateStr)){
                            rate = parseNumber(rateStr);
                        }
                    }else if(data.startsWith("width")){
                        String widthStr = fieldValue(data, 6);
                        if(!TextUtils.isEmpty(widthStr)){
                            width = parseNumber(widthStr);
                        }
                    }else if(data.startsWith("height")){
                        String heightStr = fieldValue(data, 7);
                        if(!TextUtils.isEmpty(heightStr)){
                            height = parseNumber(heightStr);
                        }
                    }
                }
            }
            // Codecs other than the four known ones trigger no detect call but are still recorded
            // in the map.
            if(!TextUtils.isEmpty(codec)){
                if(codec.equalsIgnoreCase(StreamType.ALAW)){
                    if(mParserListener != null){
                        mParserListener.detectAlaw(rate);
                    }
                }else if(codec.equalsIgnoreCase(StreamType.H264)){
                    if(mParserListener != null){
                        mParserListener.detectH264(rate, width, height);
                    }
                }else if(codec.equalsIgnoreCase(StreamType.H265)){
                    if(mParserListener != null){
                        mParserListener.detectH265(rate, width, height);
                    }
                }else if(codec.equalsIgnoreCase(StreamType.JPG)){
                    if(mParserListener != null){
                        mParserListener.detectJpg(rate, width, height);
                    }
                }
            }
            if(mTrackMap == null){
                mTrackMap = new HashMap<>();
            }
            // A track without an id item is stored under a null key, and a repeated id overwrites
            // the earlier codec.
            mTrackMap.put(id, codec);
        }
    }
}
