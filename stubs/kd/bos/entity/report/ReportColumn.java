// Stand-in for the platform's ReportColumn: a grid column the form configures.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

public class ReportColumn extends AbstractReportColumn {

    private LocaleString caption;
    private LocaleString width;
    private String fieldKey;
    private String fieldType;
    private String dateIndex;
    private String entityId;
    private boolean freeze;
    private boolean hide;

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    // 数据集中的字段，为空时即 fieldKey
    public String getDateIndex() {
        return dateIndex;
    }

    public void setDateIndex(String dateIndex) {
        this.dateIndex = dateIndex;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
