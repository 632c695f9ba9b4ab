// Stand-in for the ad SDK's view binder (ad services are not rebuilt): built from the ad layout
// and the ids of its views; no ad is ever loaded here, so nothing binds them.
package com.dorroto.sdk.amberadsdk.natived.helper;

public final class AmberViewBinder {

    public static final class Builder {

        public Builder(int layoutId) {
        }

        public Builder mainImageId(int id) {
            return this;
        }

        public Builder iconImageId(int id) {
            return this;
        }

        public Builder titleId(int id) {
            return this;
        }

        public Builder textId(int id) {
            return this;
        }

        public Builder callToActionId(int id) {
            return this;
        }

        public Builder privacyInformationIconImageId(int id) {
            return this;
        }

        public AmberViewBinder build() {
            return new AmberViewBinder();
        }
    }
}
