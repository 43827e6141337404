package it.jalvedex.check;

/**
 * Holds one public, mutable version string with a fixed default.
 */
public class BuildInfo
{
    public String version = "12311";
}
