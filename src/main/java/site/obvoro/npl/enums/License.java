/*
 * Maps each document kind to the attachment types that hold its front and back images. Every
 * constant has a front type. getBackSide returns null for single-sided documents such as 道路运输证 or
 * 银行卡, so callers must check for null.
 */
package site.obvoro.npl.enums;

import cn.cerc.mis.core.LastModified;

import site.obvoro.npl.entity.PAccessorysEntity;

@LastModified(name = "李华", date = "2023-11-08")
public enum License {
    身份证(PAccessorysEntity.ObjType.身份证, PAccessorysEntity.ObjType.身份证反面),
    驾驶证(PAccessorysEntity.ObjType.驾驶证, PAccessorysEntity.ObjType.驾驶证副页面),
    行驶证(PAccessorysEntity.ObjType.行驶证, PAccessorysEntity.ObjType.行驶证反面),
    /**
     * A null back type marks a document stored as one image.
     */
    道路运输证(PAccessorysEntity.ObjType.道路运输证, null),
    从业资格证(PAccessorysEntity.ObjType.从业资格证, null),
    人车合影(PAccessorysEntity.ObjType.人车合影, null),
    托管协议(PAccessorysEntity.ObjType.托管协议, null),
    银行卡(PAccessorysEntity.ObjType.银行卡, null),
    指定收款人身份证(PAccessorysEntity.ObjType.指定收款人身份证, PAccessorysEntity.ObjType.指定收款人身份证反面),
    指定收款人银行卡(PAccessorysEntity.ObjType.指定收款人银行卡, null),
    ;

    private PAccessorysEntity.ObjType frontSide;
    private PAccessorysEntity.ObjType backSide;

    License(PAccessorysEntity.ObjType frontType, PAccessorysEntity.ObjType backType) {
        frontSide = frontType;
        backSide = backType;
    }

    public PAccessorysEntity.ObjType getFrontSide() {
        return frontSide;
    }

    public PAccessorysEntity.ObjType getBackSide() {
        return backSide;
    }
}
