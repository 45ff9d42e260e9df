/*
 * Parses and orders dotted numeric versions. parse checks the whole trimmed text with a regular
 * expression before splitting it, and compareTo walks the parts in order, reading a missing part
 * as 0, so 8.3 compares equal to 8.3.0.0.
 */
package com.brarilia.mavapi.update.model;

/**
 * A dotted version such as 8.3.60.22. Missing parts count as 0; INVALID sorts below every
 * valid version.
 */
public final class Version implements Comparable<Version>
{
    public static final Version INVALID = new Version(null);
    public static final Version ZERO = new Version(new int[]{0, 0, 0, 0});

    /**
     * Null only in INVALID.
     */
    private final int[] parts;

    private Version(int[] parts)
    {
        this.parts = parts;
    }

    /**
     * Answers INVALID itself for a null, empty or non-numeric text, so callers may compare by
     * identity.
     */
    public static Version parse(String text)
    {
        // Rejects texts such as "8..3", "8.x", "-1" or ".5"; spaces around the text are allowed.
        if (text == null || !text.trim().matches("\\d+(\\.\\d+)*"))
        {
            return INVALID;
        }
        String[] fields = text.trim().split("\\.");
        int[] parts = new int[fields.length];
        try
        {
            for (int i = 0; i < fields.length; i++)
            {
                parts[i] = Integer.parseInt(fields[i]);
            }
        }
        catch (NumberFormatException e)
        {
            // A part too large for an int, such as 99999999999, passes the regex but not parseInt.
            return INVALID;
        }
        return new Version(parts);
    }

    @Override
    public int compareTo(Version other)
    {
        if (parts == null || other.parts == null)
        {
            // Both invalid gives 0; only this one invalid gives -1; only the other gives 1.
            return (parts == null ? 0 : 1) - (other.parts == null ? 0 : 1);
        }
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++)
        {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b)
            {
                return Integer.compare(a, b);
            }
        }
        return 0;
    }

    @Override
    public String toString()
    {
        if (parts == null)
        {
            return "invalid";
        }
        StringBuilder sb = new StringBuilder();
        for (int part : parts)
        {
            // Prints the parsed numbers, so "08.3" comes back as "8.3" while trailing zero parts
            // stay.
            sb.append(sb.length() == 0 ? "" : ".").append(part);
        }
        return sb.toString();
    }
}
