/*
 * Serves a parser from an in-memory string by keeping one offset: skip moves it forward without
 * any bound, and both peek methods index relative to it.
 */
package com.lanvebex.reqtify.accessor.enovia.util;

public class StringParserInput implements ParserInput
{
     private String string;
     private int position;

     public StringParserInput(String aString)
     {
          string = aString;
          position = 0;
     }

    @Override
    public char peek(int aLookahead) 
    {
        try
        {
            // Any index outside the string, negative or past the end, is caught below and reported
            // as EOT instead of being thrown.
            return string.charAt(position + aLookahead);
        }
        catch(StringIndexOutOfBoundsException e)
        {
            return EOT;
        }
    }

    @Override
    public String peek(int aStart, int aEnd) 
    {
        try
        {
            return string.substring(position + aStart, position + aEnd);
        }
        catch(StringIndexOutOfBoundsException e)
        {
            // When aEnd runs past the string, the rest from aStart is returned; an aStart outside
            // the string still throws from this call.
            return string.substring(position + aStart);
        }
    }

    @Override
    public void skip(int aStep) 
    {
	    position += aStep;
    }

    @Override
    public int getPosition()
    {
        return position;
    }

}
