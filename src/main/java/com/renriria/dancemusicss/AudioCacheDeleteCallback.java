package com.renriria.dancemusicss;

// Callback for deleting a merged cache file; nothing is done with the result.
final class AudioCacheDeleteCallback implements DeleteFileTask.Callback {
    final AudioCacheService service;
    final String path;

    AudioCacheDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * The result is ignored; a failed delete leaves the file in place and nothing is broadcast.
     */
    @Override
    public final void onDeleted(boolean status) {
    }
}
