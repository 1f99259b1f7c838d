package com.garsavex.helpers.filtering;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * DTO object that configures the content/structure of the PlaceFilter screen.
 */
public class PlaceFilterConfig implements Serializable {
    /**
     * The list of {@link PlaceFilterSection} that we want to display to the user.
     */
    public final Set<PlaceFilterSection> requestedSections;
    public final int guideId;
    public final String path;
    public final boolean descendPath;
    public final boolean persistChanges;

    private PlaceFilterConfig(Set<PlaceFilterSection> requestedSections, int guideId, String path,
                              boolean descendPath, boolean persistChanges) {
        // The set handed in by the Builder is a LinkedHashSet, so section order, and with it tab
        // order, follows the setRequestedSections arguments and duplicates are dropped. The
        // wrapper prevents later changes.
        this.requestedSections = Collections.unmodifiableSet(requestedSections);
        this.guideId = guideId;
        this.path = path;
        this.descendPath = descendPath;
        this.persistChanges = persistChanges;
    }

    public static class Builder {
        /**
         * The list of {@link PlaceFilterSection} that we want to display to the user.
         */
        private Set<PlaceFilterSection> mRequestedSections = Collections.emptySet();
        private int guideId;
        private String path;
        private boolean descendPath;
        private boolean persistChanges;

        public Builder() {

        }

        public Builder setRequestedSections(PlaceFilterSection... requestedSections) {
            // A fresh copy is made, so the varargs array can change afterwards without affecting
            // this Builder.
            mRequestedSections = new LinkedHashSet<>(Arrays.asList(requestedSections));
            return this;
        }

        public Builder setGuideId(int guideId) {
            this.guideId = guideId;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        /**
         * Whether the location type lookup for the given path descends into it.
         */
        public Builder setDescendPath(boolean descendPath) {
            this.descendPath = descendPath;
            return this;
        }

        /**
         * Whether the applied filter options are saved for the guide when the user
         * confirms the filter screen.
         */
        public Builder setPersistChanges(boolean persistChanges) {
            this.persistChanges = persistChanges;
            return this;
        }

        public PlaceFilterConfig build() {
            return new PlaceFilterConfig(mRequestedSections, guideId, path, descendPath, persistChanges);
        }
    }
}
