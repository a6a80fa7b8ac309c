// Stand-in for Firebase Cloud Storage's StorageReference: a path in a bucket of the FirebaseStorage stand-in.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, (path + "/" + pathString).replaceAll("/+", "/").replaceAll("^/|/$", ""));
    }

    public UploadTask putBytes(byte[] bytes) {
        return putBytes(bytes, null);
    }

    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        byte[] copy = bytes.clone();
        return new UploadTask(key(), () -> copy, metadata);
    }

    public UploadTask putFile(Uri uri) {
        return putFile(uri, null);
    }

    /** Reads the Uri (file: or content:) through the application's ContentResolver. */
    public UploadTask putFile(Uri uri, StorageMetadata metadata) {
        return new UploadTask(key(), () -> {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                if (in == null) throw new FileNotFoundException(uri.toString());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                return out.toByteArray();
            }
        }, metadata);
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        if (!FirebaseStorage.objects.containsKey(key())) {
            source.setException(new FirebaseException("Object does not exist at location."));
            return source.getTask();
        }
        try {
            source.setResult(Uri.parse("http://127.0.0.1:" + FirebaseStorage.port() + "/"
                    + Uri.encode(storage.bucket) + "/" + Uri.encode(path, "/")));
        } catch (Exception e) {
            source.setException(e);
        }
        return source.getTask();
    }

    public Task<Void> delete() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        if (FirebaseStorage.objects.remove(key()) != null) {
            source.setResult(null);
        } else {
            // A missing object fails with a plain FirebaseException in this stub, while Firebase
            // fails with a StorageException whose error code means the object was not found.
            source.setException(new FirebaseException("Object does not exist at location."));
        }
        return source.getTask();
    }

    private String key() {
        return storage.bucket + "/" + path;
    }
}
