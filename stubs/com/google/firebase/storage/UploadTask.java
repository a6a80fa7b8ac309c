// Stand-in for Firebase Cloud Storage's UploadTask: reads the data on a worker thread and stores it in
// the FirebaseStorage stand-in.
package com.google.firebase.storage;

import java.util.concurrent.Callable;

public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    UploadTask(String key, Callable<byte[]> reader, StorageMetadata metadata) {
        FirebaseStorage.worker.execute(() -> {
            try {
                byte[] data = reader.call();
                String type = metadata != null && metadata.getContentType() != null
                        ? metadata.getContentType() : FirebaseStorage.guessContentType(key);
                FirebaseStorage.objects.put(key, new FirebaseStorage.Blob(data, type));
                TaskSnapshot snapshot = new TaskSnapshot(data.length);
                // Progress is reported once, after all the bytes are stored, unlike Firebase,
                // which reports it repeatedly during the upload.
                notifyProgress(snapshot);
                source.setResult(snapshot);
            } catch (Exception e) {
                source.setException(e);
            }
        });
    }

    public static class TaskSnapshot {
        private final long bytes;

        TaskSnapshot(long bytes) {
            this.bytes = bytes;
        }

        public long getBytesTransferred() {
            return bytes;
        }

        public long getTotalByteCount() {
            return bytes;
        }
    }
}
