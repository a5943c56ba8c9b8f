package com.lanvebex.reqtify.accessor.enovia.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Holds the characters from buffer[start] up to buffer[end], exclusive, and buffer[start] is the
 * character at getPosition().
 */
public class ReaderParserInput implements ParserInput
{

    private static final int INITIAL_BUFFER_LENGTH = 1024;

    private final Reader reader;
    private char buffer[];
    private int start; // inclusive
    private int end; // exclusive

    private int position;

    /**
     * Creates a parser input from a Reader.
     *
     * @param aReader the Reader from which content will be retrieved.
     */
    public ReaderParserInput(Reader aReader)
    {
        reader = aReader;
        buffer = new char[INITIAL_BUFFER_LENGTH];
        start = 0;
        end = 0;
    }

    @Override
    public char peek(int aLookahead)
            throws IOException
    {
        if (aLookahead < 0)
        {
            throw new StringIndexOutOfBoundsException(aLookahead);
        }
        int index = start + aLookahead;
        if (index >= end)
        {
            packAndRead(aLookahead);
            // packAndRead can move start back to 0, so the index is worked out again.
            index = start + aLookahead;
            if (index >= end)
            {
                return EOT;
            }
        }
        return buffer[index];
    }

    @Override
    public String peek(int aStart, int aEnd)
            throws IOException
    {
        if (aStart >= aEnd)
        {
            if (aStart == aEnd)
            {
                return "";
            }
            throw new StringIndexOutOfBoundsException(aEnd);
        }
        // Peeking the last wanted character first buffers the whole range and settles start before
        // the buffer is read.
        if (peek(aEnd - 1) != EOT)
        {
            return new String(buffer, start + aStart, aEnd - aStart);
        }
        else
        {
            // At end of input the string is cut to what is left; for example, with 3 characters
            // buffered, peek(1, 5) gives 2 characters.
            return new String(buffer, start + aStart, Math.max(0, end - start - aStart));
        }
    }

    @Override
    public void skip(int aStep)
            throws IOException
    {
        if (aStep > (end - start))
        {
            // aStep - 1 is the index of the last character skipped. Past end of input the step is
            // clamped, so position never passes it.
            packAndRead(aStep - 1);
            if (aStep > (end - start))
            {
                aStep = end - start;
            }
        }
        start += aStep;
        position += aStep;
    }

    @Override
    public int getPosition()
    {
        return position;
    }

    /**
     * Returns a string representation of this Reader, for printing and debug.
     *
     * @return a string representation of this Reader, for printing and debug.
     */
    @Override
    public String toString()
    {
        return (getClass().getSimpleName() + " pos: " + position + " buffer: " + new String(buffer, start, end - start));
    }

    /**
     * Packs the buffer if possible (if buffer start has been shifted) and
     * tries to read enough data to reach the desired lookahead. If
     * buffer size has become to small, the length is grown (without limit). If
     * not possible to read to reach desired lookahead, end stays below
     * start + aLookahead.
     *
     * @param aLookahead the desired number of characters to lookahead.
     * @throws IOException if an I/O error occurs.
     */
    private void packAndRead(int aLookahead)
            throws IOException
    {
        int available = end - start;
        // Doubling repeats until the lookahead fits; for example, a 1024-char buffer and a
        // lookahead of 3000 grow to 4096.
        if (aLookahead >= buffer.length)
        {
            int length = buffer.length;
            do
            {
                length *= 2;
            }
            while (aLookahead >= length);
            char expBuf[] = new char[length];
            System.arraycopy(buffer, start, expBuf, 0, available);
            buffer = expBuf;

            start = 0;
            end = available;
        }
        else if (start > 0)
        {
            System.arraycopy(buffer, start, buffer, 0, available);
            start = 0;
            end = available;
        }
        // Here start is always 0 and end is at most aLookahead, which is below buffer.length, so
        // each read asks for at least one character.
        int read = 0;
        while (aLookahead >= end - start && read != -1)
        {
            read = reader.read(buffer, end, buffer.length - end);
            if (read != -1)
            {
                end = end + read;
            }
        }
    }
}
