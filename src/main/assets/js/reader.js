/*
 * Page functions of the reader and of the dictionary panel, called from the Java side with
 * loadUrl("javascript:...").
 */

// Puts the text into the search field of a dictionary site's form and sends the form.
function submitDictionarySearchForm(inputId, formId, text) {
    document.getElementById(inputId).value = text;
    document.getElementById(formId).submit();
}

// Adds room below the page content, so that its end can be scrolled clear of the buttons shown
// over the web view.
function appendMarginBottom() {
    if (!document.getElementById('reader-margin-bottom')) {
        var margin = document.createElement('div');
        margin.id = 'reader-margin-bottom';
        margin.style.height = '100px';
        document.body.appendChild(margin);
    }
}

// wordsJson: a JSON object from each word to highlight to its caption ('' for none). Each
// occurrence of a word is highlighted, with its caption shown after it.
function highlightWords(wordsJson) {
    var words = JSON.parse(wordsJson);
    var captions = {};
    Object.keys(words).forEach(function (word) {
        captions[word.toLowerCase()] = words[word];
    });
    new Hilitor('mark', 'reader-word').apply(Object.keys(words), function (element, word) {
        var caption = captions[word.toLowerCase()];
        if (caption) {
            var captionElement = document.createElement('span');
            captionElement.className = 'reader-caption';
            captionElement.textContent = caption;
            element.appendChild(captionElement);
        }
    });
}

function removeHighlighting() {
    removeWordCaptions();
    new Hilitor('mark', 'reader-word').remove();
}

function removeWordCaptions() {
    var captions = document.querySelectorAll('.reader-caption');
    for (var i = 0; i < captions.length; i++) {
        captions[i].parentNode.removeChild(captions[i]);
    }
}

// Looks up a word of the page (the word links that the document parser makes) as a tap on it
// would, through the TextSelection bridge.
function searchDictionary(word) {
    var rect = (document.activeElement || document.body).getBoundingClientRect();
    var bounds = JSON.stringify({
        left: Math.round(rect.left), top: Math.round(rect.top),
        right: Math.round(rect.right), bottom: Math.round(rect.bottom)
    });
    window.TextSelection.selectionChanged('', word, '{}', bounds, bounds);
}
