// Driver–captain pages (FrmCorpDriver.bindCarList, FrmCaptainManage): their Java code names no function of this file.
