/*
 * Word and sentence selection for the reader's web view (SmartWebView). Java tells where the
 * page was touched (startTouch) and then asks for the word or sentence there (longTouch); the
 * selection goes back through the TextSelection bridge:
 *   TextSelection.selectionChanged(range, text, linguisticContext, handleBounds, menuBounds)
 * with the range serialized by rangy, the linguistic context a JSON object with the sentence
 * around the selection, and both bounds JSON objects of integer left, top, right and bottom.
 */
var android = window.android || {};

android.selection = (function () {
    var touchX = 0;
    var touchY = 0;

    // Characters that end a word or a sentence when Intl.Segmenter is not available.
    var STOP = {
        word: /[\s.,;:!?"()\[\]{}<>\u3001\u3002\uff01\uff1f\u300c\u300d]/,
        sentence: /[.!?\u3002\uff01\uff1f]/
    };

    // The nearest enclosing element that is not inline: a sentence may run across links and
    // other inline elements.
    function blockOf(node) {
        var element = node.parentNode;
        while (element !== document.body && window.getComputedStyle(element).display.indexOf('inline') === 0) {
            element = element.parentNode;
        }
        return element;
    }

    // The text of an element, with its text nodes and where each one's text starts.
    function textOf(element) {
        var walker = document.createTreeWalker(element, NodeFilter.SHOW_TEXT, null, false);
        var text = { nodes: [], starts: [], value: '' };
        var node;
        while ((node = walker.nextNode())) {
            text.nodes.push(node);
            text.starts.push(text.value.length);
            text.value += node.nodeValue;
        }
        return text;
    }

    // The text node and the offset in it of a position in the text.
    function positionOf(text, offset) {
        var i = text.nodes.length - 1;
        while (text.starts[i] > offset) {
            i--;
        }
        return { node: text.nodes[i], offset: offset - text.starts[i] };
    }

    function segmenter(lang, granularity) {
        try {
            return new Intl.Segmenter(lang, { granularity: granularity });
        } catch (e) {
            return new Intl.Segmenter(undefined, { granularity: granularity });
        }
    }

    // [start, end] of the word or sentence of the text at the offset, without surrounding white
    // space, or null when there is none (as on a space or a punctuation mark in word mode).
    function segmentAt(value, offset, granularity, lang) {
        var start, end;
        if (window.Intl && Intl.Segmenter) {
            var segment = segmenter(lang, granularity).segment(value).containing(offset);
            if (!segment || (granularity === 'word' && !segment.isWordLike)) {
                return null;
            }
            start = segment.index;
            end = segment.index + segment.segment.length;
        } else {
            var stop = STOP[granularity];
            start = offset;
            end = offset;
            while (start > 0 && !stop.test(value.charAt(start - 1))) {
                start--;
            }
            while (end < value.length && !stop.test(value.charAt(end))) {
                end++;
            }
            if (granularity === 'sentence' && end < value.length) {
                end++;
            }
        }
        while (start < end && /\s/.test(value.charAt(start))) {
            start++;
        }
        while (end > start && /\s/.test(value.charAt(end - 1))) {
            end--;
        }
        return end > start ? [start, end] : null;
    }

    function boundsOf(range) {
        var rect = range.getBoundingClientRect();
        return JSON.stringify({
            left: Math.round(rect.left), top: Math.round(rect.top),
            right: Math.round(rect.right), bottom: Math.round(rect.bottom)
        });
    }

    return {
        // x and y are in CSS pixels from the view's top left; x includes the page's horizontal
        // scroll.
        startTouch: function (x, y) {
            touchX = x - window.pageXOffset;
            touchY = y;
            window.TextSelection.setContentWidth(document.body.scrollWidth);
        },

        // Selects the word (mode 'word') or the sentence (mode 'sentence') at the last touch and
        // reports it. lang is the page's language.
        longTouch: function (mode, lang) {
            try {
                var caret = document.caretRangeFromPoint(touchX, touchY);
                if (!caret || caret.startContainer.nodeType !== Node.TEXT_NODE) {
                    return;
                }
                var text = textOf(blockOf(caret.startContainer));
                var offset = text.starts[text.nodes.indexOf(caret.startContainer)] + caret.startOffset;
                var granularity = (mode === 'sentence') ? 'sentence' : 'word';
                var selected = segmentAt(text.value, offset, granularity, lang);
                if (!selected) {
                    return;
                }
                var sentence = segmentAt(text.value, offset, 'sentence', lang) || selected;

                var start = positionOf(text, selected[0]);
                var end = positionOf(text, selected[1]);
                var range = document.createRange();
                range.setStart(start.node, start.offset);
                range.setEnd(end.node, end.offset);

                var selection = window.getSelection();
                selection.removeAllRanges();
                selection.addRange(range);

                rangy.init();
                var bounds = boundsOf(range);
                window.TextSelection.startSelectionMode();
                window.TextSelection.selectionChanged(
                    rangy.serializeRange(range, true),
                    text.value.substring(selected[0], selected[1]),
                    JSON.stringify({ sentence: text.value.substring(sentence[0], sentence[1]) }),
                    bounds,
                    bounds);
            } catch (e) {
                window.TextSelection.jsError(e.toString());
            }
        },

        clearSelection: function () {
            window.getSelection().removeAllRanges();
        }
    };
})();
