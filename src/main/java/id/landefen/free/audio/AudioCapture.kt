package id.landefen.free.audio

// Jumlah frame per baca capture.
const val CAPTURE_FRAMES_PER_READ = 1
