-- Tables of the application (from the entity classes in site.obvoro.npl.entity), then the tables of
-- the platform stand-ins in stubs/ (corps, users, departments, staff, history, MongoDB stand-in ...).

create table bank_three_elements_log (
  UID_ int not null auto_increment,
  information_ varchar(32) not null default '',
  code_ int not null default 0,
  data_ varchar(30),
  msg_ varchar(255),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  primary key (UID_),
  key ix_information_code (information_,code_)
);

create table fpl_dept (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  dept_code_ varchar(28) not null default '',
  fleet_ bit(1),
  affiliated_type_ int,
  contacts_ varchar(20) not null default '',
  phone_num_ varchar(20) not null default '',
  captain_user_code_ varchar(10),
  captain_token_ varchar(50),
  primary key (UID_)
);

create table p_accessory (
  UID_ int not null auto_increment,
  corp_no_ varchar(10),
  obj_code_ varchar(50),
  obj_type_ varchar(10),
  type_ varchar(20),
  name_ varchar(100),
  suffix_ varchar(10),
  site_ bigint not null default 0,
  path_ varchar(100),
  file_key_ varchar(50),
  remark_ varchar(100),
  status_ int,
  scan_type_ int not null default 0,
  address_no_ varchar(20),
  create_user_ varchar(10),
  create_time_ datetime,
  update_user_ varchar(10),
  update_time_ datetime,
  version_ int,
  primary key (UID_)
);

create table p_captain_car_binding (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  captain_user_code_ varchar(20) not null default '',
  car_no_ varchar(20) not null default '',
  car_num_ varchar(10) not null default '',
  binding_status_ int not null default 0,
  remark_ varchar(100),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  primary key (UID_),
  unique key uk_captain_car (corp_no_,captain_user_code_,car_no_)
);

create table p_captain_driver_bind_history (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  captain_user_code_ varchar(10) not null default '',
  driver_user_code_ varchar(10) not null default '',
  binding_status_ bit(1) not null default 0,
  operate_type_ int not null default 0,
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  primary key (UID_),
  key ix_corp_driver_captain (corp_no_,driver_user_code_,captain_user_code_)
);

create table p_captain_driver_binding (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  captain_user_code_ varchar(10) not null default '',
  driver_no_ varchar(20) not null default '',
  driver_user_code_ varchar(10) not null default '',
  binding_status_ int not null default 0,
  remark_ varchar(100),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  binding_type_ int not null default 0,
  primary key (UID_),
  unique key uk_driver (corp_no_,driver_user_code_,captain_user_code_)
);

create table p_captain_owner_relation (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  captain_user_code_ varchar(10) not null default '',
  captain_name_ varchar(30) not null default '',
  captain_phone_ varchar(20) not null default '',
  owner_user_code_ varchar(10) not null default '',
  owner_name_ varchar(30) not null default '',
  owner_phone_ varchar(20) not null default '',
  shared_ratio_ decimal(18,4),
  status_ int not null default 0,
  remark_ varchar(100),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  primary key (UID_),
  unique key uk_captain_owner (captain_user_code_,owner_user_code_)
);

create table p_captain_relation_log (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  captain_user_code_ varchar(10) not null default '',
  owner_user_code_ varchar(10) not null default '',
  operate_ int,
  remark_ varchar(100),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  primary key (UID_)
);

create table p_car_binding (
  UID_ int not null auto_increment,
  corp_no_ varchar(10),
  group_corp_ varchar(10) not null default '',
  car_num_ varchar(10),
  car_no_ varchar(20),
  binding_num_ varchar(10),
  binding_no_ varchar(20),
  binding_date_ datetime,
  current_binding_ bit(1),
  remark_ varchar(100) not null default '',
  create_user_ varchar(10),
  create_time_ datetime,
  update_user_ varchar(10),
  update_time_ datetime,
  version_ int,
  primary key (UID_)
);

create table p_car_captain_info (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  captain_user_code_ varchar(10) not null default '',
  captain_name_ varchar(10) not null default '',
  captain_phone_ varchar(11) not null default '',
  identity_card_ varchar(18),
  identity_address_ varchar(100),
  valid_start_ datetime,
  valid_end_ datetime,
  bank_card_ varchar(30),
  bank_cnaps_ varchar(50),
  bank_area1_ varchar(50),
  bank_area2_ varchar(50),
  bank_name_ varchar(50),
  bank_gateways_ varchar(100),
  bank_phone_ varchar(11),
  captain_status_ int not null default 0,
  register_status_ int not null default 0,
  captain_type_ int,
  payment_method_ int,
  register_time_ datetime,
  is_invoice_apply_ bit(1) not null default 0,
  payment_type_ int not null default 0,
  sup_code_ varchar(10),
  fleet_num_code_ varchar(28),
  remark_ varchar(100),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  primary key (UID_),
  unique key uk_corp_captain (corp_no_,captain_user_code_),
  unique key uk_corp_name_phone (corp_no_,captain_name_,captain_phone_)
);

create table p_car_registration (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  driver_corp_no_ varchar(10),
  driver_user_code_ varchar(30),
  sort_ int,
  car_color_ varchar(11),
  color_code_ int,
  car_no_ varchar(20) not null default '',
  car_num_ varchar(20) not null default '',
  nature_of_use_ int,
  car_type_ varchar(30) not null default '',
  plate_name_ varchar(30),
  car_id_code_ varchar(32),
  registration_date_ datetime,
  date_of_issue_ datetime,
  engine_no_ varchar(20),
  mandatory_scrap_date_ datetime,
  issuing_authority_ varchar(30),
  chip_no_ varchar(30),
  car_energy_type_ varchar(20),
  approved_load_ double not null default 0,
  car_brand_ varchar(30),
  preparation_quality_ double,
  total_mass_ double,
  car_length_ double,
  car_height_ double,
  car_width_ double,
  certificate_organ_ varchar(100),
  transport_no_ varchar(100),
  trans_lic_years_ int not null default 0,
  license_no_ varchar(100),
  certificate_date_ datetime,
  owner_ varchar(10),
  cartoon_no_ varchar(30),
  model_number_ varchar(30),
  fleet_num_ varchar(20),
  user_type_ int,
  load_status_ int not null default 0,
  vehicle_fabric_ int,
  status_ int not null default 0,
  acquisition_status_ int,
  cost_type_ int,
  debt_obj_ varchar(30),
  auth_type_ int,
  mileage_ double,
  qr_code_ varchar(30),
  affiliated_type_ int,
  to_traffic_bureau_ bit(1) not null default 0,
  gps_platform_ varchar(20),
  edition_ int not null default 0,
  detection_notes_ varchar(200),
  remark_ varchar(100),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  primary key (UID_)
);

create table p_car_type (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  code_ varchar(20) not null default '',
  name_ varchar(30) not null default '',
  stevedoring_fee_ decimal(18,4),
  standard_ton_ decimal(18,4) not null default 0,
  enable_ bit(1) not null default 0,
  remark_ varchar(100),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  primary key (UID_),
  unique key uk_code (corp_no_,code_)
);

create table p_driver_binding_record (
  UID_ int not null auto_increment,
  corp_no_ varchar(10),
  car_no_ varchar(20),
  driver_no_ varchar(20),
  driver_user_code_ varchar(30) not null default '',
  binding_date_ datetime,
  unbinding_date_ datetime,
  binding_status_ int,
  current_binding_ bit(1),
  remark_ varchar(100),
  create_user_ varchar(10),
  create_time_ datetime,
  update_user_ varchar(10),
  update_time_ datetime,
  version_ int,
  primary key (UID_)
);

create table p_driver_car_binding (
  UID_ int not null auto_increment,
  phone_ varchar(20),
  plate_number_ varchar(20),
  user_code_ varchar(10) not null default '',
  remark_ varchar(100) not null default '',
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int,
  primary key (UID_)
);

create table p_driver_info (
  UID_ int not null auto_increment,
  corp_no_ varchar(10),
  driver_corp_no_ varchar(10),
  driver_user_code_ varchar(30),
  driver_no_ varchar(20),
  hr_code_ varchar(10),
  phone_num_ varchar(20),
  name_ varchar(30) not null default '',
  identity_card_ varchar(18),
  start_time_ datetime,
  end_time_ datetime,
  identity_address_ varchar(100),
  identity_issuing_authority_ varchar(30),
  business_qualification_no_ varchar(28),
  qualification_start_date_ datetime,
  qualification_end_date_ datetime,
  qualification_issuing_authority_ varchar(30),
  patente_name_ varchar(30),
  patente_no_ varchar(20),
  license_type_ varchar(28),
  license_start_time_ datetime,
  license_end_time_ datetime,
  license_first_time_ datetime,
  license_address_ varchar(100),
  archives_no_ varchar(30),
  plate_number_ varchar(20),
  plate_name_ varchar(30),
  registration_type_ varchar(30),
  vehicle_type_ varchar(30),
  registration_no_ varchar(40),
  registration_start_time_ datetime,
  registration_grant_time_ datetime,
  chip_no_ varchar(30),
  status_ int,
  auth_method_ int,
  work_status_ int,
  scan_type_ int,
  type_ int,
  post_time_ datetime,
  dept_code_ varchar(28),
  is_work_phone_ bit(1),
  payee_no_ varchar(20),
  source_ varchar(10),
  detection_notes_ varchar(200),
  remark_ varchar(100),
  create_user_ varchar(10),
  create_time_ datetime,
  update_user_ varchar(10),
  update_time_ datetime,
  version_ int,
  auth_time_ datetime,
  auth_account_ varchar(10),
  auth_type_ int,
  demand_type_ int,
  edition_ int,
  driver_status_ int not null default 0,
  bank_card_ varchar(30),
  bank_phone_num_ varchar(11),
  bank_gateways_ varchar(100),
  designated_bank_name_ varchar(10),
  designated_identity_card_ varchar(18),
  designated_identity_address_ varchar(100),
  designated_identity_issuing_authority_ varchar(30),
  designated_identity_valid_start_ datetime,
  designated_identity_valid_end_ datetime,
  designated_bank_card_ varchar(30),
  designated_bank_phone_num_ varchar(11),
  designated_bank_gateways_ varchar(100),
  enable_designated_ bit(1),
  primary key (UID_)
);

create table p_driver_type_change_record (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  driver_no_ varchar(20) not null default '',
  driver_user_code_ varchar(30) not null default '',
  type_ int not null default 0,
  start_time_ datetime,
  end_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  version_ int not null default 0,
  primary key (UID_),
  key ix_corp_start_end_time (corp_no_,start_time_,end_time_),
  key ix_corp_driver_no (corp_no_,driver_no_),
  key ix_corp_driver_user_code (corp_no_,driver_user_code_),
  key uq_corp_driver_no_start_time_type (corp_no_,driver_no_,start_time_,type_),
  unique key uk_corp_driver_user_start_time (corp_no_,driver_no_,driver_user_code_,start_time_)
);

create table p_import_log (
  UID_ int not null auto_increment,
  corp_no_ varchar(10),
  tb_no_ varchar(20),
  file_name_ varchar(30) not null default '',
  amount_ decimal(18,4) not null default 0,
  invoice_amount_ decimal(18,4) not null default 0,
  import_total_ int not null default 0,
  import_type_ int not null default 0,
  remark_ varchar(100) not null default '',
  create_user_ varchar(10),
  create_time_ datetime,
  update_user_ varchar(10),
  update_time_ datetime,
  version_ int,
  primary key (UID_)
);

create table p_owner_info (
  UID_ int not null auto_increment,
  corp_no_ varchar(10) not null default '',
  cus_code_ varchar(10) not null default '',
  owner_user_code_ varchar(10),
  owner_name_ varchar(30),
  owner_phone_ varchar(50),
  tax_rate_ decimal(18,4) default 0.0000,
  bank_card_ varchar(30),
  bank_cnaps_ varchar(50),
  bank_area1_ varchar(50),
  bank_area2_ varchar(50),
  bank_name_ varchar(50),
  bank_gateways_ varchar(100),
  bank_phone_ varchar(11),
  settlement_type_ int not null default 0,
  settlement_method_ int not null default 0,
  remark_ varchar(100),
  create_user_ varchar(10) not null default '',
  create_time_ datetime,
  update_user_ varchar(10) not null default '',
  update_time_ datetime,
  version_ int not null default 0,
  primary key (UID_),
  unique key uk_corp_owner (corp_no_,cus_code_)
);

create table p_payee_certification (
  UID_ int not null auto_increment,
  corp_no_ varchar(10),
  payee_corp_no_ varchar(10),
  audit_object_no_ varchar(10),
  payee_user_code_ varchar(10),
  certification_number_ varchar(20),
  payee_no_ varchar(20) not null default '',
  payee_name_ varchar(30),
  phone_number_ varchar(11),
  identity_card_ varchar(18),
  identity_address_ varchar(100),
  valid_start_ datetime,
  valid_end_ datetime,
  bank_card_ varchar(28),
  bank_name_ varchar(50),
  bank_gateways_ varchar(100),
  bank_phone_ varchar(11),
  certification_category_ int,
  status_ int,
  certification_status_ int,
  payment_method_ int,
  post_time_ datetime,
  remark_ varchar(100) not null default '',
  create_user_ varchar(10),
  create_time_ datetime,
  update_user_ varchar(10),
  update_time_ datetime,
  version_ int,
  primary key (UID_)
);

create table p_repair_settle (
  UID_ int not null auto_increment,
  corp_no_ varchar(10),
  tb_no_ varchar(20),
  manage_no_ varchar(20) not null default '',
  sup_code_ varchar(30),
  car_num_ varchar(10),
  send_user_ varchar(20),
  tb_type_ varchar(30),
  status_ int,
  bill_cp_no_ varchar(20) not null default '',
  to_bill_cp_ int not null default 0,
  ms_no_ varchar(20) not null default '',
  amount_ decimal(18,4) not null default 0,
  is_register_self_ bit(1) not null default 0,
  data_source_ int,
  is_receive_ bit(1) not null default 0,
  send_repair_time_ datetime,
  assembly_ varchar(50) not null default '',
  entry_items_ varchar(50) not null default '',
  entry_amount_ decimal(18,4) not null default 0,
  year_month_ int,
  remark_ varchar(100) not null default '',
  explain_ varchar(100) not null default '',
  create_user_ varchar(10),
  create_time_ datetime,
  update_user_ varchar(10),
  update_time_ datetime,
  to_acc_no_ varchar(20),
  to_acc_ int not null default 0,
  version_ int,
  primary key (UID_),
  unique key uk_corp_tb (corp_no_,tb_no_)
);

create table p_trailer_binding_record (
  UID_ int not null auto_increment,
  corp_no_ varchar(10),
  car_num_ varchar(20),
  car_no_ varchar(20),
  trailer_num_ varchar(20),
  trailer_no_ varchar(20),
  action_ int,
  source_ int,
  remark_ varchar(100) not null default '',
  create_user_ varchar(10),
  create_time_ datetime,
  version_ int,
  primary key (UID_)
);


-- Platform: corps and users (sign-in stand-in, OurInfoList, UserList, RolePassport, GroupToken)
create table our_info (CorpNo_ varchar(10) primary key, ShortName_ varchar(50) not null default '',
  Name_ varchar(100) not null default '', Status_ int not null default 1, IsGroup_ bit(1) not null default 0,
  GroupCorpNo_ varchar(10) not null default '', BusiCenterMode_ bit(1) not null default 0,
  Industry_ varchar(20) not null default '', Permit_ bit(1) not null default 1,
  Contact_ varchar(30) not null default '', Tel_ varchar(30) not null default '');

create table s_userinfo (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null,
  Code_ varchar(20) not null unique, Name_ varchar(50) not null default '', Mobile_ varchar(20) not null default '',
  DeptCode_ varchar(28) not null default '', RoleCode_ varchar(20) not null default '',
  Permissions_ varchar(500) not null default '*', Enabled_ bit(1) not null default 1);

-- Platform library stand-ins: departments, staff, suppliers, customers, categories, authorisations, history ...

-- departments (DeptEntity; raw SQL in SvrDept): codes grow by 4 characters per level, top level 8 long
create table dept (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, Code_ varchar(28) not null,
  Name_ varchar(50) not null default '', Remark_ varchar(255) default '', Amount_ decimal(18,4) default 0,
  Disable_ bit(1) default 0, Depute_ bit(1) default 0, EfficiencyCoefficient_ decimal(18,4),
  Assignee_ varchar(20), AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime,
  UpdateKey_ varchar(40), unique key uk_dept (CorpNo_, Code_));

-- department access per user (PdmTools.enableUserAccredit: on once the corp has any row)
create table UserAccredit (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null,
  UserCode_ varchar(20) not null, ObjCode_ varchar(28) not null);

-- documents of other modules whose DeptCode_ SvrDept rewrites
create table TranD2H (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, DeptCode_ varchar(28));
create table APDeptH (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, DeptCode_ varchar(28));
create table TranC2H (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, DeptCode_ varchar(28));

-- object types (parent 1005 = departments); for the TAppObjType.Append stand-in behind AdminTools
create table objtype (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, Code_ varchar(28) not null,
  PCode_ varchar(28) not null default '', Name_ varchar(50) not null default '', Remark_ varchar(255) default '',
  unique key uk_objtype (CorpNo_, Code_));

-- staff (PhrEntity); WorkStatus_ 1 = 在职, ContractType_ = ContractTypeEnum ordinal
create table p_hr (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, Code_ varchar(20) not null,
  Name_ varchar(30) not null default '', Mobile_ varchar(20) not null default '', DeptCode_ varchar(28),
  Position_ varchar(20) not null default '', IDNumber_ varchar(30), IDAddress_ varchar(255), ContractType_ int,
  WorkStatus_ int, EntryDate_ datetime, QuitDate_ datetime, SeniorManage_ bit(1) default 0, Remark_ varchar(255),
  AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime,
  unique key uk_p_hr (CorpNo_, Code_));

-- staff positions (PhrPositionEntity)
create table p_hr_position (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null,
  Code_ varchar(20) not null, Name_ varchar(30) not null default '', Remark_ varchar(255),
  AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime,
  unique key uk_p_hr_position (CorpNo_, Code_));

-- suppliers (SupInfoEntity); SupType_ = SupType ordinal
create table supinfo (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, Code_ varchar(20) not null,
  ShortName_ varchar(80) not null default '', Name_ varchar(100), PYCode_ varchar(80), Contact_ varchar(30),
  Address_ varchar(255), Tel1_ varchar(30), Mobile_ varchar(20), SupAccountBank_ varchar(100),
  SupAccountNo_ varchar(50), Currency_ varchar(10), InitAmount_ decimal(18,4), SalesCode_ varchar(20),
  Remark_ varchar(255), InVine_ bit(1) default 0, Depute_ bit(1) default 0, ObjType_ varchar(20), PayType_ int,
  AllowCreatePart_ bit(1) default 0, Disable_ bit(1) default 0, GetLastUP_ bit(1) default 0, SupType_ int,
  Accredit_ int, AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime,
  unique key uk_supinfo (CorpNo_, Code_));

-- supplier bank accounts (raw SQL in SvrCarCaptain)
create table sup_bank_info (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, It_ int not null,
  SupCode_ varchar(20) not null, Name_ varchar(50), AccountBank_ varchar(100), AccountNo_ varchar(50),
  AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime);

-- customers (CusInfoEntity)
create table cusinfo (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null, Code_ varchar(20) not null,
  ShortName_ varchar(80) not null default '', Name_ varchar(100), ObjType_ varchar(20), PYCode_ varchar(80),
  Contact_ varchar(30), Tel1_ varchar(30), Mobile_ varchar(20), SalesCode_ varchar(20), Currency_ varchar(10),
  InitAmount_ decimal(18,4), Address_ varchar(255), Remark_ varchar(255), Final_ bit(1) default 0, Accredit_ int,
  AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime,
  unique key uk_cusinfo (CorpNo_, Code_));

-- customers authorised to a salesman (Cussales); Status_ 1 = 已授权
create table cussales (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null,
  CusCode_ varchar(20) not null, SalesCode_ varchar(20) not null, Status_ int not null default 0,
  AppUser_ varchar(10), AppDate_ datetime, UpdateUser_ varchar(10), UpdateDate_ datetime);

-- categories (CategoryEntity); the central list is corp 000000, parent_code_ = CategoryType code (1001, 1002)
create table category (UID_ int auto_increment primary key, corp_no_ varchar(10) not null, code_ varchar(20) not null,
  name_ varchar(50) not null default '', parent_code_ varchar(20) not null default '', disable_ bit(1) default 0,
  remark_ varchar(255), create_user_ varchar(10), create_date_ datetime, update_user_ varchar(10),
  update_date_ datetime, unique key uk_category (corp_no_, code_));

-- resource authorisation per user; status_ 1 = 已授权
create table s_car_resource_auth (UID_ int auto_increment primary key, corp_no_ varchar(10) not null,
  user_code_ varchar(20) not null, car_num_ varchar(20) not null, status_ int not null default 0,
  create_user_ varchar(10), create_date_ datetime, update_user_ varchar(10), update_date_ datetime);
create table s_driver_resource_auth (UID_ int auto_increment primary key, corp_no_ varchar(10) not null,
  user_code_ varchar(20) not null, driver_no_ varchar(20) not null, identity_card_ varchar(30),
  status_ int not null default 0, create_user_ varchar(10), create_date_ datetime, update_user_ varchar(10),
  update_date_ datetime);
create table s_captain_resource_auth (UID_ int auto_increment primary key, corp_no_ varchar(10) not null,
  user_code_ varchar(20) not null, captain_user_code_ varchar(20) not null, status_ int not null default 0,
  create_user_ varchar(10), create_date_ datetime, update_user_ varchar(10), update_date_ datetime);

-- per-user assignment switches (UserInfoOpenAuthEntity)
create table s_userinfo_open_auth (UID_ int auto_increment primary key, corp_no_ varchar(10) not null,
  user_code_ varchar(20) not null, cus_assign_auth_ bit(1) default 0, car_assign_auth_ bit(1) default 0,
  captain_assign_auth_ bit(1) default 0, driver_assign_auth_ bit(1) default 0,
  unique key uk_open_auth (corp_no_, user_code_));

-- QR codes (QRCodeEntity)
create table s_qrcode (UID_ int auto_increment primary key, corp_no_ varchar(10) not null, code_ varchar(40) not null,
  name_ varchar(50), data_ varchar(2000), class_ varchar(100), expiration_time_ datetime, create_user_ varchar(10),
  create_time_ datetime, unique key uk_qrcode (code_));

-- industries (IndustryInfoEntity); our_info.Industry_ holds the code, e.g. HZ001
create table industry_info (UID_ int auto_increment primary key, Code_ varchar(20) not null,
  Name_ varchar(50) not null default '', unique key uk_industry (Code_));

-- history rows (HistoryLevel.append, SystemHistoryLog, EntityHistoryLog); Level_/Type_ = enum ordinals
create table s_history (UID_ bigint auto_increment primary key, CorpNo_ varchar(10) not null, Level_ int not null,
  Type_ int not null, Log_ text, AppUser_ varchar(20), AppName_ varchar(50), AppDate_ datetime,
  key ix_history (CorpNo_, AppDate_));

-- user messages (MVDefaultSender); Status_ 0 = unread
create table s_message (UID_ bigint auto_increment primary key, CorpNo_ varchar(10) not null,
  FromUser_ varchar(20), ToUser_ varchar(20) not null, Subject_ varchar(100), Content_ text, Sender_ varchar(50),
  Status_ int not null default 0, AppDate_ datetime, key ix_message (ToUser_, Status_));

-- document-number serials (BuildTBNo): one counter per corp, type and day
create table s_tbno (CorpNo_ varchar(10) not null, TB_ varchar(10) not null, Date_ varchar(8) not null,
  MaxNo_ int not null, primary key (CorpNo_, TB_, Date_));

-- tables of the MongoDB stand-in (cn.cerc.db.mongo.MongoConfig / MongoOSS).
create table mongo_document (
  collection_ varchar(64) not null,
  id_ varchar(64) not null,
  json_ longtext not null,
  primary key (collection_, id_)
);

create table mongo_file (
  name_ varchar(255) not null,
  content_ longblob,
  length_ bigint not null default 0,
  upload_date_ datetime,
  primary key (name_)
);


-- tables of the other servers' stand-in services (stubs/site/obvoro/common/*/services).

-- users who joined another corp's organisation (AdminServices SvrOrganizeUser.joinOrganization);
-- ApiUserInfo.getUserInfoByCorpCodeAndPhone finds such a user under belong_corp_no_ too
create table s_organize_user (UID_ int auto_increment primary key, belong_corp_no_ varchar(10) not null,
  user_code_ varchar(20) not null, origin_corp_no_ varchar(10), create_user_ varchar(10), create_time_ datetime,
  unique key uk_organize_user (belong_corp_no_, user_code_));

-- corps a platform driver is related to (DriverServices SvrTruckDriverRelatedBase.append)
create table t_driver_related (UID_ int auto_increment primary key, corp_no_ varchar(10) not null,
  driver_user_code_ varchar(20) not null, related_corporation_ varchar(10) not null,
  related_corporation_status_ int not null default 0, driver_information_ bit(1) default 0,
  disable_ bit(1) default 0, sync_driver_data_ bit(1) default 0, create_user_ varchar(10), create_time_ datetime,
  update_user_ varchar(10), update_time_ datetime,
  unique key uk_driver_related (corp_no_, driver_user_code_, related_corporation_));

-- watermark photos uploaded by drivers (DriverServices SvrTruckWatermarkCamera.search);
-- category_ 0 未分类, 1 装货磅单, 2 卸货磅单; info_ = JSON with address_
create table t_watermark_camera (UID_ int auto_increment primary key, corp_no_ varchar(10) not null,
  driver_user_code_ varchar(20) not null, src_ varchar(255) not null, info_ text, category_ int not null default 0,
  remark_ varchar(255), user_name_ varchar(50), create_time_ datetime not null,
  key ix_watermark_camera (corp_no_, driver_user_code_, create_time_));

-- outsourcing (委外) detail lines (ManufactureServices TAppProcDepute.Search_ProcDeputeBDetail)
create table proc_depute_detail (UID_ int auto_increment primary key, CorpNo_ varchar(10) not null,
  TBNo_ varchar(20) not null, It_ int not null, TBDate_ datetime not null, DeptCode_ varchar(28) not null,
  PartCode_ varchar(30) not null, Desc_ varchar(100), Spec_ varchar(100), Unit_ varchar(10),
  Num_ decimal(18,4) default 0, OriUP_ decimal(18,4) default 0, Remark_ varchar(255),
  key ix_proc_depute_detail (CorpNo_, DeptCode_, TBDate_));

-- cargo orders and the drivers arranged for them (FplServices SvrCargoOrderBase / SvrArrangeCarBase .search)
create table t_cargo_order (UID_ int auto_increment primary key, corp_no_ varchar(10) not null,
  cargo_no_ varchar(30) not null, create_user_ varchar(10), create_time_ datetime,
  unique key uk_cargo_order (corp_no_, cargo_no_));
create table t_arrange_car (UID_ int auto_increment primary key, corp_no_ varchar(10) not null,
  cargo_no_ varchar(30) not null, driver_no_ varchar(20) not null, arrange_car_status_ int not null default 0,
  create_user_ varchar(10), create_time_ datetime, key ix_arrange_car (corp_no_, cargo_no_));

