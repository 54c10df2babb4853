package com.torvodor.android.reader.model;

import java.util.List;

/**
 * One definition of a dictionary entry, with its examples.
 */
public class WordDefinition {

    private String definition;
    /**
     * Null until filled, not an empty list, as there is no initializer.
     */
    private List<Example> examples;

    public String getDefinition() {
        return definition;
    }

    public List<Example> getExamples() {
        return examples;
    }

    /**
     * An example sentence and its translation.
     */
    public static class Example {

        private String example;
        private String translation;

        public String getExample() {
            return example;
        }

        public String getTranslation() {
            return translation;
        }
    }
}
