/*
 * Holds one ServiceSign constant per service method, nested by service class, so callers write
 * FplServices.SvrX.method instead of a literal string. FrmExpiredLicenses shows the usual flow: it
 * passes its search row to callLocal(this, row), checks isFail() and message(), and then reads
 * dataOut(). Each constant is a static final, built once when its nested class is initialized and
 * never reassigned, so no mutable state is shared. Most strings are dotted class.method names, for
 * example SvrCaptainDriver.search below, which reaches the public method of that name on the
 * SvrCaptainDriver service. Renaming a Java field only affects Java callers, but editing a string
 * changes which service method a call reaches.
 */
package site.obvoro.npl;

import cn.cerc.mis.client.ServiceSign;

/**
 * Service signatures of this application, grouped by service class. Each string is the service
 * name and method; the ...Base groups that the application holds as CustomEntityService classes
 * name that class alone, and the call runs its process().
 */
public class FplServices {

    /**
     * Despite the Base suffix, this group uses the dotted class.method form. So do
     * SvrCarHeadBodyBindingBase, SvrCargoOrderBase, SvrDriverCarBindingBase and SvrEnclosureBase.
     * Only SvrCarCaptainBase, SvrDeptBase, SvrDriverInfoBase and SvrPCarRegistrationBase use
     * undotted strings.
     */
    public static class SvrArrangeCarBase {
        public static final ServiceSign search = new ServiceSign("SvrArrangeCarBase.search");
    }

    /**
     * Matches the three public methods of the SvrCaptainDriver service, each of which rejects a
     * request without driver_user_code_ in the head row.
     */
    public static class SvrCaptainDriver {
        /**
         * Returns bindings of every status unless binding_status_ is sent; searchCaptainBindDriver
         * below always narrows to the bound status.
         */
        public static final ServiceSign search = new ServiceSign("SvrCaptainDriver.search");
        public static final ServiceSign searchCaptainBindDriver = new ServiceSign("SvrCaptainDriver.searchCaptainBindDriver");
        /**
         * Also needs captain_user_code_ and binding_status_; the service writes the binding row
         * and a history row and commits them together.
         */
        public static final ServiceSign updateDriverCaptainBindStatus = new ServiceSign("SvrCaptainDriver.updateDriverCaptainBindStatus");
    }

    /**
     * The service returns rows newest first and throws when the request names a corp_no_ other
     * than the caller's own.
     */
    public static class SvrCaptainDriverBindHistory {
        public static final ServiceSign search = new ServiceSign("SvrCaptainDriverBindHistory.search");
    }

    /**
     * append always grants the calling user, and repeating it edits the same row instead of adding
     * one; list filters by captain, user and status only when they are sent.
     */
    public static class SvrCaptainResourceAuth {
        public static final ServiceSign append = new ServiceSign("SvrCaptainResourceAuth.append");
        public static final ServiceSign list = new ServiceSign("SvrCaptainResourceAuth.list");
    }

    /**
     * Needs car_num_; each returned row carries it_, date_, operate_corp_, corp_name_, type_,
     * tb_no_ and action_ rather than raw table columns.
     */
    public static class SvrCarBusiness {
        public static final ServiceSign searchCarActions = new ServiceSign("SvrCarBusiness.searchCarActions");
    }

    /**
     * Eleven signs whose strings have to stay identical, character for character, to the method
     * names on the captain service.
     */
    public static class SvrCarCaptain {
        public static final ServiceSign append = new ServiceSign("SvrCarCaptain.append");
        public static final ServiceSign download = new ServiceSign("SvrCarCaptain.download");
        public static final ServiceSign saveCaptainCertificate = new ServiceSign("SvrCarCaptain.saveCaptainCertificate");
        public static final ServiceSign search = new ServiceSign("SvrCarCaptain.search");
        public static final ServiceSign searchDifferences = new ServiceSign("SvrCarCaptain.searchDifferences");
        public static final ServiceSign searchDriverBind = new ServiceSign("SvrCarCaptain.searchDriverBind");
        public static final ServiceSign searchGroupAbsences = new ServiceSign("SvrCarCaptain.searchGroupAbsences");
        public static final ServiceSign searchSubAbsences = new ServiceSign("SvrCarCaptain.searchSubAbsences");
        public static final ServiceSign syncPayeeCaptain = new ServiceSign("SvrCarCaptain.syncPayeeCaptain");
        public static final ServiceSign updateApplySatus = new ServiceSign("SvrCarCaptain.updateApplySatus");
        public static final ServiceSign updateRelationStatus = new ServiceSign("SvrCarCaptain.updateRelationStatus");
    }

    /**
     * Each undotted string here joins the class name with an action word (Append, Modify, Search),
     * so append, modify and search each reach a separate class. SvrDeptBase, SvrDriverInfoBase and
     * SvrPCarRegistrationBase follow the same pattern.
     */
    public static class SvrCarCaptainBase {
        public static final ServiceSign append = new ServiceSign("SvrCarCaptainAppend");
        public static final ServiceSign modify = new ServiceSign("SvrCarCaptainModify");
        public static final ServiceSign search = new ServiceSign("SvrCarCaptainSearch");
    }

    /**
     * Matches the SvrCarHeadBodyBinding service: search and searchRecord need car_num_, while
     * download, append and modify need both car_num_ and binding_num_. download and modify accept
     * the two plates in either order; append works out head and trailer from the car_num_
     * vehicle's fabric.
     */
    public static class SvrCarHeadBodyBinding {
        public static final ServiceSign append = new ServiceSign("SvrCarHeadBodyBinding.append");
        public static final ServiceSign download = new ServiceSign("SvrCarHeadBodyBinding.download");
        public static final ServiceSign modify = new ServiceSign("SvrCarHeadBodyBinding.modify");
        public static final ServiceSign search = new ServiceSign("SvrCarHeadBodyBinding.search");
        public static final ServiceSign searchRecord = new ServiceSign("SvrCarHeadBodyBinding.searchRecord");
    }

    public static class SvrCarHeadBodyBindingBase {
        public static final ServiceSign search = new ServiceSign("SvrCarHeadBodyBindingBase.search");
    }

    public static class SvrCarType {
        public static final ServiceSign append = new ServiceSign("SvrCarType.append");
        public static final ServiceSign download = new ServiceSign("SvrCarType.download");
        public static final ServiceSign downloadByName = new ServiceSign("SvrCarType.downloadByName");
        public static final ServiceSign downloadCarType = new ServiceSign("SvrCarType.downloadCarType");
        public static final ServiceSign search = new ServiceSign("SvrCarType.search");
    }

    public static class SvrCarTypeBase {
        /**
         * Carries the same string as SvrCarType.append, so both constants reach one service
         * method.
         */
        public static final ServiceSign append = new ServiceSign("SvrCarType.append");
    }

    public static class SvrCargoOrderBase {
        public static final ServiceSign search = new ServiceSign("SvrCargoOrderBase.search");
    }

    public static class SvrCategory {
        public static final ServiceSign append = new ServiceSign("SvrCategory.append");
        public static final ServiceSign download = new ServiceSign("SvrCategory.download");
        public static final ServiceSign getCategoryByName = new ServiceSign("SvrCategory.getCategoryByName");
        public static final ServiceSign syncAppend = new ServiceSign("SvrCategory.syncAppend");
    }

    public static class SvrCategoryBase {
        /**
         * Carries the same string as SvrCategory.append, so both constants reach one service
         * method.
         */
        public static final ServiceSign append = new ServiceSign("SvrCategory.append");
    }

    public static class SvrDept {
        public static final ServiceSign append = new ServiceSign("SvrDept.append");
        public static final ServiceSign appendDept = new ServiceSign("SvrDept.appendDept");
        public static final ServiceSign download = new ServiceSign("SvrDept.download");
        public static final ServiceSign downloadDeptInfo = new ServiceSign("SvrDept.downloadDeptInfo");
        public static final ServiceSign searchName = new ServiceSign("SvrDept.searchName");
    }

    public static class SvrDeptBase {
        public static final ServiceSign append = new ServiceSign("SvrDeptAppend");
        public static final ServiceSign modify = new ServiceSign("SvrDeptModify");
    }

    public static class SvrDriverCarBinding {
        public static final ServiceSign updateStaffBind = new ServiceSign("SvrDriverCarBinding.updateStaffBind");
    }

    public static class SvrDriverCarBindingBase {
        public static final ServiceSign append = new ServiceSign("SvrDriverCarBindingBase.append");
        public static final ServiceSign modify = new ServiceSign("SvrDriverCarBindingBase.modify");
        public static final ServiceSign search = new ServiceSign("SvrDriverCarBindingBase.search");
    }

    public static class SvrDriverDetalis {
        public static final ServiceSign driverDataStat = new ServiceSign("SvrDriverDetalis.driverDataStat");
        public static final ServiceSign importExcelForRow = new ServiceSign("SvrDriverDetalis.importExcelForRow");
        public static final ServiceSign modifyDriverType = new ServiceSign("SvrDriverDetalis.modifyDriverType");
        public static final ServiceSign saveDrivercertificateNew = new ServiceSign("SvrDriverDetalis.saveDrivercertificateNew");
        public static final ServiceSign searchDifferences = new ServiceSign("SvrDriverDetalis.searchDifferences");
        public static final ServiceSign searchDriverDetails = new ServiceSign("SvrDriverDetalis.searchDriverDetails");
        public static final ServiceSign searchDriverNoAuthInfoNew = new ServiceSign("SvrDriverDetalis.searchDriverNoAuthInfoNew");
        public static final ServiceSign searchDriverType = new ServiceSign("SvrDriverDetalis.searchDriverType");
        public static final ServiceSign searchGroupAbsences = new ServiceSign("SvrDriverDetalis.searchGroupAbsences");
        public static final ServiceSign searchMissAttachment = new ServiceSign("SvrDriverDetalis.searchMissAttachment");
        /**
         * FrmExpiredLicenses calls this with its search row, whose license_type_ holds the chosen
         * driver licence code: 0 for all, 1 to 3 for the three driver licences.
         */
        public static final ServiceSign searchNextMonthExpiredDrivers = new ServiceSign("SvrDriverDetalis.searchNextMonthExpiredDrivers");
        public static final ServiceSign searchSubAbsences = new ServiceSign("SvrDriverDetalis.searchSubAbsences");
        public static final ServiceSign statisticsDriver = new ServiceSign("SvrDriverDetalis.statisticsDriver");
        public static final ServiceSign syncDriverToHr = new ServiceSign("SvrDriverDetalis.syncDriverToHr");
        public static final ServiceSign updateDriverPhone = new ServiceSign("SvrDriverDetalis.updateDriverPhone");
    }

    public static class SvrDriverInfoBase {
        public static final ServiceSign append = new ServiceSign("SvrDriverInfoAppend");
        public static final ServiceSign modify = new ServiceSign("SvrDriverInfoModify");
        public static final ServiceSign search = new ServiceSign("SvrDriverInfoSearch");
    }

    public static class SvrDriverTypeChangeRecord {
        public static final ServiceSign download = new ServiceSign("SvrDriverTypeChangeRecord.download");
        public static final ServiceSign modify = new ServiceSign("SvrDriverTypeChangeRecord.modify");
        public static final ServiceSign search = new ServiceSign("SvrDriverTypeChangeRecord.search");
    }

    public static class SvrEnclosure {
        public static final ServiceSign appendAccessorysAndReplacement = new ServiceSign("SvrEnclosure.appendAccessorysAndReplacement");
        public static final ServiceSign authSearch = new ServiceSign("SvrEnclosure.authSearch");
        public static final ServiceSign delete = new ServiceSign("SvrEnclosure.delete");
        public static final ServiceSign modifyReplacement = new ServiceSign("SvrEnclosure.modifyReplacement");
        public static final ServiceSign search = new ServiceSign("SvrEnclosure.search");
        public static final ServiceSign searchAccessorysAndReplacement = new ServiceSign("SvrEnclosure.searchAccessorysAndReplacement");
        public static final ServiceSign searchNew = new ServiceSign("SvrEnclosure.searchNew");
    }

    public static class SvrEnclosureBase {
        public static final ServiceSign append = new ServiceSign("SvrEnclosureBase.append");
        public static final ServiceSign search = new ServiceSign("SvrEnclosureBase.search");
    }

    public static class SvrLicenseValidityCheck {
        public static final ServiceSign enclosureValidity = new ServiceSign("SvrLicenseValidityCheck.enclosureValidity");
    }

    public static class SvrOwnerInfo {
        public static final ServiceSign downloadOwnerByPhoneAndName = new ServiceSign("SvrOwnerInfo.downloadOwnerByPhoneAndName");
        public static final ServiceSign ownerBindCaptain = new ServiceSign("SvrOwnerInfo.ownerBindCaptain");
    }

    public static class SvrPCarRegistration {
        public static final ServiceSign carDataStat = new ServiceSign("SvrPCarRegistration.carDataStat");
        public static final ServiceSign download = new ServiceSign("SvrPCarRegistration.download");
        public static final ServiceSign downloadCarNo = new ServiceSign("SvrPCarRegistration.downloadCarNo");
        public static final ServiceSign getCarBody = new ServiceSign("SvrPCarRegistration.getCarBody");
        public static final ServiceSign getCarHead = new ServiceSign("SvrPCarRegistration.getCarHead");
        public static final ServiceSign getFleetCarCountReport = new ServiceSign("SvrPCarRegistration.getFleetCarCountReport");
        public static final ServiceSign importExcelCar = new ServiceSign("SvrPCarRegistration.importExcelCar");
        public static final ServiceSign importExcelCarForRow = new ServiceSign("SvrPCarRegistration.importExcelCarForRow");
        public static final ServiceSign modifyAffiliatedType = new ServiceSign("SvrPCarRegistration.modifyAffiliatedType");
        public static final ServiceSign searchCarAffiliatedType = new ServiceSign("SvrPCarRegistration.searchCarAffiliatedType");
        public static final ServiceSign searchMissAttachment = new ServiceSign("SvrPCarRegistration.searchMissAttachment");
        public static final ServiceSign searchNew = new ServiceSign("SvrPCarRegistration.searchNew");
        /**
         * FrmExpiredLicenses calls this with its search row when the vehicle tab is active;
         * license_type_ is 0 for all, 1 or 2 for the two vehicle licences.
         */
        public static final ServiceSign searchNextMonthExpiredCars = new ServiceSign("SvrPCarRegistration.searchNextMonthExpiredCars");
        public static final ServiceSign statisticsCar = new ServiceSign("SvrPCarRegistration.statisticsCar");
    }

    public static class SvrPCarRegistrationBase {
        public static final ServiceSign append = new ServiceSign("SvrPCarRegistrationBaseAppend");
        public static final ServiceSign modify = new ServiceSign("SvrPCarRegistrationBaseModify");
        public static final ServiceSign search = new ServiceSign("SvrPCarRegistrationBaseSearch");
    }

    public static class SvrPDriverBindingRecord {
        public static final ServiceSign historyDownload = new ServiceSign("SvrPDriverBindingRecord.historyDownload");
        public static final ServiceSign historySearch = new ServiceSign("SvrPDriverBindingRecord.historySearch");
        public static final ServiceSign modifyGroupHistory = new ServiceSign("SvrPDriverBindingRecord.modifyGroupHistory");
    }
}
