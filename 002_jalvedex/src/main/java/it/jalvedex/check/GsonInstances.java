// The packet library's GsonComponentSerializerImpl.Instances (not served): the two serializers JsonFactory hands out.
package it.jalvedex.check;

final class GsonInstances {
    static final JsonFactory INSTANCE = new JsonBuilderImpl(false).build();
    static final JsonFactory DOWNSAMPLING_INSTANCE = new JsonBuilderImpl(true).build();

    private GsonInstances() {
    }
}
