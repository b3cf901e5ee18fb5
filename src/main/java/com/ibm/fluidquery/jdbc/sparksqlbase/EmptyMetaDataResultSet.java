package com.ibm.fluidquery.jdbc.sparksqlbase;

/**
 * A metadata result with no rows; its columns are the ones the DatabaseMetaData method defines.
 */
public class EmptyMetaDataResultSet implements MetaDataResultSet {

    private final SimpleColumnValue value = new SimpleColumnValue();

    @Override
    public void initialize(BaseStatement statement) {
        value.setNull();
    }

    @Override
    public boolean fetch(int direction) {
        return false;
    }

    /** There is never a current row, so every column reads as NULL. */
    @Override
    public ColumnValue getValue(int column, int sqlType) {
        value.setNull();
        return value;
    }

    @Override
    public void close() {
        value.setNull();
    }
}
