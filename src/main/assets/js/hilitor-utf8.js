/*
 * Hilitor: highlights whole words in the page. Each occurrence is wrapped in an element of the
 * given tag and class; remove() unwraps them again. Letters of any script count as word
 * characters, so words with accents or in non-Latin scripts are matched whole.
 */
function Hilitor(tag, className) {
    this.tag = tag;
    this.className = className;
}

// A character that ends a word: white space, ASCII, Latin-1, general and CJK punctuation.
Hilitor.BOUNDARY = '[\\s!-/:-@\\[-`{-~\\u00a0-\\u00bf\\u2000-\\u206f\\u3000-\\u303f\\uff01-\\uff0f]';

// Highlights every occurrence of the words (case-insensitive); onMatch(element, matchedText)
// is called for each element made.
Hilitor.prototype.apply = function (words, onMatch) {
    if (words.length === 0) {
        return;
    }
    var escaped = words.map(function (word) {
        return word.replace(/[.*+?^${}()|[\]\\]/g, '\\$&');
    });
    var regex = new RegExp('(^|' + Hilitor.BOUNDARY + ')(' + escaped.join('|') + ')(?=$|' + Hilitor.BOUNDARY + ')', 'i');
    this.highlight(document.body, regex, onMatch);
};

Hilitor.prototype.highlight = function (node, regex, onMatch) {
    if (node.nodeType === Node.ELEMENT_NODE) {
        if (/^(SCRIPT|STYLE|TEXTAREA|INPUT|SELECT)$/.test(node.nodeName) ||
                (node.nodeName.toLowerCase() === this.tag && node.className === this.className)) {
            return;
        }
        // The text after a match becomes the next sibling, so it is searched on a later turn.
        for (var i = 0; i < node.childNodes.length; i++) {
            this.highlight(node.childNodes[i], regex, onMatch);
        }
    } else if (node.nodeType === Node.TEXT_NODE) {
        var match = regex.exec(node.nodeValue);
        if (match) {
            var wordNode = node.splitText(match.index + match[1].length);
            wordNode.splitText(match[2].length);
            var element = document.createElement(this.tag);
            element.className = this.className;
            wordNode.parentNode.replaceChild(element, wordNode);
            element.appendChild(wordNode);
            if (onMatch) {
                onMatch(element, match[2]);
            }
        }
    }
};

Hilitor.prototype.remove = function () {
    var elements = document.querySelectorAll(this.tag + '.' + this.className);
    for (var i = 0; i < elements.length; i++) {
        var element = elements[i];
        var parent = element.parentNode;
        while (element.firstChild) {
            parent.insertBefore(element.firstChild, element);
        }
        parent.removeChild(element);
        parent.normalize();
    }
};
