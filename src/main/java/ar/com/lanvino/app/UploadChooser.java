/*
 * Bridges a WebView file input to the Android camera or document picker, and hands the page copies
 * kept in the app cache instead of the picked URIs. open builds a capture or open-document intent
 * from the accept types and stores the WebView callback. result takes the activity result, copies
 * up to four picked files on one background thread, checks their size and type, and then answers
 * the callback on the UI thread with FileProvider URIs. cancel answers any pending callback with
 * null and bumps a generation counter, so background work that finishes later is thrown away.
 * close also stops the executor.
 */
package ar.com.lanvino.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds at most one pending chooser request at a time, and all of its state is read and written on
 * the UI thread.
 */
final class UploadChooser {

    /**
     * Limit per copied file: 20 × 1024 × 1024 = 20,971,520 bytes.
     */
    private static final long MAX_FILE_BYTES = 20L * 1024L * 1024L;

    private final Activity activity;
    /**
     * A single thread runs the copies of one result after another, in order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Cleared before it is answered, so the WebView callback is called at most once per request.
     */
    private ValueCallback<Uri[]> callback;
    /**
     * Target file for a camera capture, set only while a capture request is pending.
     */
    private File captured;
    /**
     * Incremented by every cancel, so background work can tell whether its request is still
     * current.
     */
    private int generation;

    UploadChooser(Activity activity) {
        this.activity = activity;
        // Borra las copias de más de un día.
        File[] old = directory().listFiles();
        // 86,400,000 ms is 24 hours before construction.
        long cutoff = System.currentTimeMillis() - 86_400_000L;
        if (old != null) for (File file : old) {
            if (file.isFile() && file.lastModified() < cutoff) file.delete();
        }
    }

    /**
     * Recreates the cache folder on each call, so it still works if the system has cleared the
     * cache in between.
     */
    private File directory() {
        File file = new File(activity.getCacheDir(), "uploads");
        file.mkdirs();
        return file;
    }

    /**
     * Uses the authority package name + ".uploads", the same suffix that result rejects among
     * picked sources.
     */
    private Uri uri(File file) {
        return FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".uploads", file);
    }

    void open(WebChromeClient.FileChooserParams params,
            ValueCallback<Uri[]> newCallback, int requestCode) {
        // Answers and drops any earlier request first, so its callback gets null and its pending
        // copy is discarded.
        cancel();
        callback = newCallback;
        try {
            ArrayList<String> types = new ArrayList<>();
            boolean image = false;
            // Each accept entry may hold several comma-separated types, e.g. "image/png, .csv"
            // yields image/png plus a bare extension, which is dropped because it has no slash.
            for (String accept : params.getAcceptTypes()) {
                if (accept == null) continue;
                for (String raw : accept.split(",")) {
                    String type = raw.trim().toLowerCase(Locale.ROOT);
                    if (type.startsWith("image/")) image = true;
                    if (type.contains("/")) types.add(type);
                }
            }

            Intent intent;
            // The camera is offered only when capture is requested and at least one image type is
            // accepted.
            if (params.isCaptureEnabled() && image) {
                captured = new File(directory(),
                        UUID.randomUUID() + ".jpg");
                Uri output = uri(captured);
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, output);
                // The clip data plus the grant flags let the camera app write to the output URI.
                intent.setClipData(ClipData.newRawUri("Foto del producto",
                        output));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(image ? "image/*" : types.size() == 1
                        ? types.get(0) : "*/*");
                if (!image && types.size() > 1)
                    intent.putExtra(Intent.EXTRA_MIME_TYPES,
                            types.toArray(new String[0]));
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE,
                        params.getMode()
                                == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException error) {
            cancel();
            Toast.makeText(activity,
                    "No se pudo abrir el selector o la cámara. "
                            + "Probá desde Archivos.",
                    Toast.LENGTH_LONG).show();
        }
    }

    void result(int resultCode, Intent data) {
        ValueCallback<Uri[]> current = callback;
        if (current == null) return;
        // Anything other than OK, including a cancelled picker, answers null through cancel.
        if (resultCode != Activity.RESULT_OK) {
            cancel();
            return;
        }
        // The fields are captured and cleared now, because the lambda runs later and a new open
        // may reuse them.
        callback = null;
        int expected = generation;
        File pendingCapture = captured;
        captured = null;

        // The set drops a URI that appears both as data and as a clip item, and keeps the picker's
        // order.
        LinkedHashSet<Uri> sources = new LinkedHashSet<>();
        if (data != null) {
            if (data.getData() != null) sources.add(data.getData());
            ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++)
                if (clip.getItemAt(i).getUri() != null)
                    sources.add(clip.getItemAt(i).getUri());
        }
        io.execute(() -> {
            ArrayList<Uri> safeUris = new ArrayList<>();
            ArrayList<File> copied = new ArrayList<>();
            String copyError = null;
            try {
                // A non-empty capture file wins, and the intent's data is ignored.
                if (pendingCapture != null && pendingCapture.isFile()
                        && pendingCapture.length() > 0) {
                    safeUris.add(uri(pendingCapture));
                } else {
                    if (sources.isEmpty())
                        throw new IOException("No se recibió ningún archivo");
                    if (sources.size() > 4)
                        throw new IOException("Elegí hasta 4 fotos por vez");
                    for (Uri source : sources) {
                        // Only content URIs are accepted, and URIs from this app's own upload
                        // provider are rejected.
                        if (!"content".equals(source.getScheme())
                                || activity.getPackageName().concat(".uploads")
                                        .equals(source.getAuthority()))
                            throw new IOException(
                                    "El selector no entregó un archivo válido");

                        // The resolver's MIME type picks the extension; unknown or null types fall
                        // back to .bin and are checked by signature below.
                        String answered = activity.getContentResolver()
                                .getType(source);
                        String extension;
                        switch (answered == null ? ""
                                : answered.toLowerCase(Locale.ROOT)) {
                            case "image/jpeg": case "image/jpg": extension = ".jpg"; break;
                            case "image/png": extension = ".png"; break;
                            case "image/webp": extension = ".webp"; break;
                            case "image/gif": extension = ".gif"; break;
                            case "text/csv": extension = ".csv"; break;
                            case "text/plain": extension = ".txt"; break;
                            default: extension = ".bin";
                        }
                        File output = new File(directory(),
                                UUID.randomUUID() + extension);
                        // Added before copying, so a partial file is deleted if the copy fails.
                        copied.add(output);
                        try (InputStream input = activity.getContentResolver()
                                .openInputStream(source);
                             OutputStream stream = new FileOutputStream(output)) {
                            if (input == null)
                                throw new IOException("No se pudo leer la foto");
                            byte[] buffer = new byte[32768];
                            long copiedBytes = 0;
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                copiedBytes += read;
                                // The check runs before writing, so a 25 MB source fails once the
                                // running total passes 20,971,520 bytes, with the excess chunk
                                // unwritten.
                                if (copiedBytes > MAX_FILE_BYTES)
                                    throw new IOException("El archivo supera 20 MB");
                                stream.write(buffer, 0, read);
                            }
                            if (copiedBytes == 0)
                                throw new IOException("El archivo está vacío");
                        }
                        if (extension.equals(".bin")) {
                            // Deduce la extensión por la firma del archivo.
                            byte[] header = new byte[12];
                            int headerRead;
                            try (InputStream check = new FileInputStream(output)) {
                                headerRead = check.read(header);
                            }
                            // Compares the leading bytes against the signatures mapped to jpg,
                            // png, webp and gif; when nothing matches, the .bin name stays.
                            String inferred = headerRead >= 3 && (header[0] & 255) == 255
                                    && (header[1] & 255) == 216 && (header[2] & 255) == 255
                                    ? ".jpg" : headerRead >= 8 && (header[0] & 255) == 137
                                            && header[1] == 80 && header[2] == 78 && header[3] == 71
                                    ? ".png" : headerRead >= 12 && header[0] == 82 && header[1] == 73
                                            && header[2] == 70 && header[3] == 70
                                            && header[8] == 87 && header[9] == 69
                                            && header[10] == 66 && header[11] == 80
                                    ? ".webp" : headerRead >= 6 && header[0] == 71
                                            && header[1] == 73 && header[2] == 70 ? ".gif" : null;
                            if (inferred != null) {
                                File renamed = new File(directory(),
                                        UUID.randomUUID() + inferred);
                                // Keeps the list of copied files pointing at the renamed file, so
                                // cleanup deletes the right path.
                                if (!output.renameTo(renamed))
                                    throw new IOException("No se pudo preparar la foto");
                                copied.remove(output);
                                copied.add(renamed);
                                output = renamed;
                            }
                        }
                        safeUris.add(uri(output));
                    }
                }
            } catch (Exception error) {
                // Any failure discards every copy from this result, so the page gets null and not
                // a partial set.
                copyError = error.getMessage();
                for (File file : copied) file.delete();
                safeUris.clear();
            }
            // WebView takes null as "no files".
            Uri[] results = safeUris.isEmpty() ? null : safeUris.toArray(new Uri[0]);
            String finalError = copyError;
            activity.runOnUiThread(() -> {
                // A cancel or new open since this result (the generation has changed), or a
                // closing activity, makes the copies stale: they are deleted and null is sent.
                if (expected != generation || activity.isFinishing()
                        || activity.isDestroyed()) {
                    current.onReceiveValue(null);
                    for (File file : copied) file.delete();
                    return;
                }
                current.onReceiveValue(results);
                if (finalError != null)
                    Toast.makeText(activity,
                            "No se pudo recibir el archivo: " + finalError,
                            Toast.LENGTH_LONG).show();
            });
        });
    }

    void cancel() {
        // Runs even with no pending callback, so background work that has already cleared the
        // callback is still invalidated.
        generation++;
        ValueCallback<Uri[]> current = callback;
        if (current != null) {
            callback = null;
            current.onReceiveValue(null);
        }
        if (captured != null) {
            captured.delete();
            captured = null;
        }
    }

    void close() {
        cancel();
        // Interrupts a running copy and drops queued ones.
        io.shutdownNow();
    }
}
