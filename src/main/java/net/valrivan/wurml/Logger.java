package net.valrivan.wurml;

public interface Logger
{
    /**
     * Print string to be logged in the summary log.
     */
    void summaryLog(String data);

    /**
     * XMLInputStream reports encoding mismatches and unsupported charsets here.
     */
    void warning(String data);
}
