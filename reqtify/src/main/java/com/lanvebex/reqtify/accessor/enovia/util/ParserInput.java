package com.lanvebex.reqtify.accessor.enovia.util;

import java.io.IOException;

/**
 * Character source for the parser: positions are relative to the current position, and skip()
 * moves that position forward for good.
 */
public interface ParserInput
{
    /**
     * Returned by peek() past the end of the input, so a real NUL character in the input reads the
     * same as the end.
     */
    public static final char EOT = '\0';

    /**
     * Gets the current position in the parser input.
     *
     * @return The current position in the parser input.
     */
    public int getPosition();

    /**
     * Peeks the next input character.
     *
     * @param aLookahead The lookahead.
     *
     * @return The next input character or {@link #EOT} if the
     * lookahead is past the end of the input.
     *
     * @throws IOException     if an I/O error occurs.
     */
    public char peek(int aLookahead) throws IOException;

    /**
     * Peeks the next input substring.
     *
     * @param aStart The starting position.
     * @param aEnd   The ending position.
     *
     * @return The substring from aStart to aEnd (not included), the
     * substring may be shorter if the end is reached.
     *
     * @throws IOException               if an I/O error occurs.
     */
    public String peek(int aStart, int aEnd) throws IOException;

    /**
     * Skips the first aStep characters of the input. After
     * invoking this method, these characters are no more
     * available from peek() calls.
     *
     * @param aStep aStep characters to consume.
     *
     * @throws IOException               if an I/O error occurs.
     */
    public void skip(int aStep) throws IOException;
}
