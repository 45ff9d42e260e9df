/*
 * Holds one file from a module's info file, built field by field through Builder. build hands the
 * builder to the constructor, which copies its current values, so the builder can be reused or
 * changed afterwards without touching entries already built. Unset strings stay null and unset
 * sizes 0.
 */
package com.brarilia.mavapi.update.model;

/**
 * One file of a module's .info: its name on the server, sizes and md5 hashes, plain and
 * compressed, and the VDF details it carries.
 */
public class FileEntry
{
    public final String name;
    /**
     * Downloader.downloadFile compares this, ignoring case, with the md5 of the received bytes,
     * and fileSize with their count.
     */
    public final String fileMd5;
    public final long fileSize;
    /**
     * Not read by downloadFile, which fetches files uncompressed.
     */
    public final String zipMd5;
    public final long zipSize;
    public final String vdfVersion;
    public final String vdfDate;
    public final String reqMinEngine;

    private FileEntry(Builder b)
    {
        name = b.name;
        fileMd5 = b.fileMd5;
        fileSize = b.fileSize;
        zipMd5 = b.zipMd5;
        zipSize = b.zipSize;
        vdfVersion = b.vdfVersion;
        vdfDate = b.vdfDate;
        reqMinEngine = b.reqMinEngine;
    }

    /**
     * Every setter returns the builder for chaining; no field is required and no value is checked.
     */
    public static class Builder
    {
        private String name;
        private String fileMd5;
        private long fileSize;
        private String zipMd5;
        private long zipSize;
        private String vdfVersion;
        private String vdfDate;
        private String reqMinEngine;

        public FileEntry build()
        {
            return new FileEntry(this);
        }

        public Builder setName(String name)
        {
            this.name = name;
            return this;
        }

        public Builder setFileMd5(String fileMd5)
        {
            this.fileMd5 = fileMd5;
            return this;
        }

        public Builder setFileSize(long fileSize)
        {
            this.fileSize = fileSize;
            return this;
        }

        public Builder setZipMd5(String zipMd5)
        {
            this.zipMd5 = zipMd5;
            return this;
        }

        public Builder setZipSize(long zipSize)
        {
            this.zipSize = zipSize;
            return this;
        }

        public Builder setVdfVersion(String vdfVersion)
        {
            this.vdfVersion = vdfVersion;
            return this;
        }

        public Builder setVdfDate(String vdfDate)
        {
            this.vdfDate = vdfDate;
            return this;
        }

        public Builder setReqMinEngine(String reqMinEngine)
        {
            this.reqMinEngine = reqMinEngine;
            return this;
        }
    }
}
