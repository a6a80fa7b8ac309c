// Stand-in for Firebase Cloud Storage's StorageMetadata: only the content type, which the stand-in's
// HTTP server sends.
package com.google.firebase.storage;

public class StorageMetadata {
    private String contentType;

    public String getContentType() {
        return contentType;
    }

    public static class Builder {
        private final StorageMetadata metadata = new StorageMetadata();

        public Builder setContentType(String contentType) {
            metadata.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return metadata;
        }
    }
}
