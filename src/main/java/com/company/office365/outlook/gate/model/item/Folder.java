/*
 * Mail folder with its parent folder id; childFolderCount is parsed but has no getter.
 */
package com.company.office365.outlook.gate.model.item;

/** A Graph folder. */
public class Folder extends BaseResponse {

    private String displayName, parentFolderId;
    private Integer childFolderCount;

    public String getDisplayName() { return displayName; }
    public String getParentFolderId() { return parentFolderId; }
}
