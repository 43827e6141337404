package it.jalvedex.check;

class DataIndexView implements Category {
    final MappingRecord data;
    private final int[] indices;

    DataIndexView(final MappingRecord data) {
        this.data = data;
        this.indices = this.data.getData();
    }

    @Override
    public ResourceName getName() {
        return this.data.getName();
    }

    @Override
    public int getId(final GameVersion version) {
        final boolean localBoolean = FlowSwitch.isOn();
        final int dataIndex = MappingTypes.BUILDER.getDataIndex(version);
        final int id = this.indices[dataIndex];
        if (FlowState.current() != null) {
            FlowSwitch.set(!localBoolean);
        }
        return id;
    }

    @Override
    public boolean equals(final Object other) {
        final boolean localBoolean = FlowSwitch.isOn();
        final boolean isCategory = other instanceof Category;
        // With the switch off only the type is compared.
        if (!localBoolean) {
            return isCategory;
        }
        if (isCategory) {
            return this.getName() == ((Category)other).getName();
        }
        return false;
    }

}
