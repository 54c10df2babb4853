/*
 * Japanese text helper of the reader pages. Word and sentence boundaries in Japanese (and other)
 * text are found by android.selection.js with Intl.Segmenter, so nothing more is needed here.
 */
