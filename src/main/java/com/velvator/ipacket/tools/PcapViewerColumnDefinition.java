/*
 * Describes one viewer table column: an internal name, the displayed title, the name of the row
 * property it shows, and a StringConverter for that value. All four are set in the constructor and
 * only read afterward.
 */
package com.velvator.ipacket.tools;

import javafx.util.StringConverter;

public class PcapViewerColumnDefinition {
    private String columnName;
    private String columnTitle;
    private String propertyName;
    private StringConverter converter;

    public PcapViewerColumnDefinition(String columnName, String columnTitle, String propertyName, StringConverter converter) {
        this.columnName = columnName;
        this.columnTitle = columnTitle;
        this.propertyName = propertyName;
        this.converter = converter;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getColumnTitle() {
        return columnTitle;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public StringConverter getConverter() {
        return converter;
    }
}
