-- Schema of the local database, version 59 (db/DbHelper). Run by DbHelper.onCreate before init.sql.
-- Money, price, quantity and factor columns are INTEGER scaled by 1,000,000 (the DB divisor).
-- Booleans are Y/N text, dates UTC text yyyy-MM-dd HH:mm:ss (Format.sqlDate), enums their codes.
-- Split at every semicolon (SqlScriptReader): no semicolon or double dash inside literals.

CREATE TABLE tRA_Announcement (
    anAnnouncementId INTEGER PRIMARY KEY AUTOINCREMENT,
    acAnnouncementUid VARCHAR(36),
    acText VARCHAR(4000),
    acType VARCHAR(255),
    adEndDate TIMESTAMP,
    adStartDate TIMESTAMP,
    isRead VARCHAR(1) CHECK (isRead IN ('Y','N')),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_BillTaxGroup (
    tax_group_id INTEGER PRIMARY KEY AUTOINCREMENT,
    code VARCHAR(20),
    is_active VARCHAR(1) CHECK (is_active IN ('Y','N')),
    tax_group_ref VARCHAR(255),
    tax_group_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_CashReg (
    journal_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acDocType VARCHAR(255),
    acKey VARCHAR(255),
    anDocTypeId INTEGER,
    anJournalNum INTEGER,
    cash_left_in_register INTEGER,
    cash_revenue INTEGER,
    end_uts TIMESTAMP,
    initial_amount INTEGER,
    journal_uid VARCHAR(36),
    shift VARCHAR(20),
    start_uts TIMESTAMP,
    total_revenue INTEGER,
    tz INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_ComPicture (
    picture_id INTEGER PRIMARY KEY AUTOINCREMENT,
    blob BLOB,
    name VARCHAR(100),
    path VARCHAR(255),
    picture_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_ComPrintText (
    print_text_id INTEGER PRIMARY KEY AUTOINCREMENT,
    canceled INTEGER,
    invoice_types VARCHAR(20),
    is_active VARCHAR(1) CHECK (is_active IN ('Y','N')),
    parameters_json VARCHAR(4000),
    payment_types VARCHAR(20),
    print_text_uid VARCHAR(36),
    show_as_note VARCHAR(1) CHECK (show_as_note IN ('Y','N')),
    text VARCHAR(4000),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_CompanyUnit (
    company_unit_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acBuildingNumber VARCHAR(255),
    acBuildingSectionNumber VARCHAR(255),
    acCadastralNumber VARCHAR(255),
    acPremiseType VARCHAR(20),
    activation_uts TIMESTAMP,
    company_unit_ref VARCHAR(255),
    company_unit_uid VARCHAR(36),
    description VARCHAR(50),
    has_pending_requests VARCHAR(1) CHECK (has_pending_requests IN ('Y','N')),
    is_active VARCHAR(1) CHECK (is_active IN ('Y','N')),
    other_types_of_unit_desc VARCHAR(255),
    region VARCHAR(100),
    street VARCHAR(100),
    street_num VARCHAR(255),
    town VARCHAR(100),
    working_hours VARCHAR(255),
    zip_code VARCHAR(255),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_ExchangePackage (
    exchange_package_id INTEGER PRIMARY KEY AUTOINCREMENT,
    creation_time TIMESTAMP,
    document_num INTEGER,
    document_ref VARCHAR(50),
    exchange_package_uid VARCHAR(36),
    name VARCHAR(100),
    note VARCHAR(1000),
    partner_id INTEGER,
    sync_to_pantheon VARCHAR(1) CHECK (sync_to_pantheon IN ('Y','N')),
    type VARCHAR(255),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_ExchangeStreams (
    exchange_streams_id INTEGER PRIMARY KEY AUTOINCREMENT,
    creation_time TIMESTAMP,
    exchange_streams_uid VARCHAR(36),
    name VARCHAR(100),
    type VARCHAR(255),
    url VARCHAR(255),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_FiscalWorkPlaceCash (
    cash_deposit_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acFCDC VARCHAR(255),
    acOperation VARCHAR(255),
    acSubseqDelivType VARCHAR(255),
    adDateTime TIMESTAMP,
    anAmount INTEGER,
    cash_deposit_uid VARCHAR(36),
    device_id INTEGER,
    is_registered VARCHAR(1) CHECK (is_registered IN ('Y','N')),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_Inventory (
    inventory_id INTEGER PRIMARY KEY AUTOINCREMENT,
    device_id INTEGER,
    inventory_date_confirm TIMESTAMP,
    inventory_date_start TIMESTAMP,
    inventory_number INTEGER,
    inventory_ref VARCHAR(255),
    inventory_uid VARCHAR(36),
    user_id INTEGER,
    user_name VARCHAR(100),
    warehouse_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_InventoryItem (
    inventory_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    deficit INTEGER,
    inventory_id INTEGER,
    inventory_item_uid VARCHAR(36),
    measure_name VARCHAR(100),
    product_id INTEGER,
    product_name VARCHAR(100),
    quantity INTEGER,
    quantity_stock INTEGER,
    surplus INTEGER,
    warehouse_item_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_LinkMoveItemOrderItem (
    link_move_item_order_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    invoice_item_id INTEGER,
    link_move_item_order_item_uid VARCHAR(36),
    order_item_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_LinkPackageInvoice (
    link_package_invoice_id INTEGER PRIMARY KEY AUTOINCREMENT,
    exchange_package_id INTEGER,
    invoice_id INTEGER,
    link_package_invoice_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_LinkPackageStreams (
    link_package_streams_id INTEGER PRIMARY KEY AUTOINCREMENT,
    exchange_package_id INTEGER,
    exchange_streams_id INTEGER,
    link_package_streams_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_LogFiskal (
    fiskal_log_id INTEGER PRIMARY KEY AUTOINCREMENT,
    error_code VARCHAR(255),
    error_count INTEGER,
    error_message VARCHAR(255),
    fiskal_log_uid VARCHAR(36),
    invoice_id INTEGER,
    jir VARCHAR(255),
    request VARCHAR(1000),
    request_ref VARCHAR(255),
    request_type VARCHAR(255),
    request_uts TIMESTAMP,
    response VARCHAR(1000),
    response_ref VARCHAR(255),
    response_uts TIMESTAMP,
    tz INTEGER,
    zki VARCHAR(255),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_LogPartnerData (
    log_partner_data_id INTEGER PRIMARY KEY AUTOINCREMENT,
    log_partner_data_uid VARCHAR(36),
    log_uts TIMESTAMP,
    partner_id INTEGER,
    partner_name VARCHAR(100),
    user_id INTEGER,
    user_name VARCHAR(100),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_LogUser (
    log_user_id INTEGER PRIMARY KEY AUTOINCREMENT,
    log_user_uid VARCHAR(36),
    session_end_uts TIMESTAMP,
    session_start_uts TIMESTAMP,
    user_id INTEGER,
    user_name VARCHAR(100),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_Move (
    invoice_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acDept VARCHAR(255),
    acKey VARCHAR(255),
    acVKRInvoiceNumber VARCHAR(255),
    acVKRSerialNumber VARCHAR(255),
    acVKRSetNumber VARCHAR(255),
    adVKRInvoiceDate TIMESTAMP,
    amount_without_insurance INTEGER,
    amount_without_insurance_with_tax INTEGER,
    anCurrencyId INTEGER,
    anDocTypeId INTEGER,
    anFxRate INTEGER,
    canceled_by_invoice_id INTEGER,
    company_unit_id INTEGER,
    delivery_uts TIMESTAMP,
    device_id INTEGER,
    discount_factor INTEGER,
    invoice_language VARCHAR(10),
    invoice_num INTEGER,
    invoice_ref VARCHAR(255),
    invoice_type VARCHAR(20),
    invoice_uid VARCHAR(36),
    invoice_uts TIMESTAMP,
    is_canceled VARCHAR(1) CHECK (is_canceled IN ('Y','N')),
    is_delivered VARCHAR(1) CHECK (is_delivered IN ('Y','N')),
    is_in_pdv VARCHAR(1) CHECK (is_in_pdv IN ('Y','N')),
    is_paid VARCHAR(1) CHECK (is_paid IN ('Y','N')),
    is_printed VARCHAR(1) CHECK (is_printed IN ('Y','N')),
    is_warehouse_updated VARCHAR(1) CHECK (is_warehouse_updated IN ('Y','N')),
    jir_code VARCHAR(255),
    journal_id INTEGER,
    note VARCHAR(1000),
    order_number VARCHAR(30),
    paid_amount INTEGER,
    paragon_invoice_number VARCHAR(100),
    partner_id INTEGER,
    payment_uts TIMESTAMP,
    payment_with_insurance_factor INTEGER,
    total_amount INTEGER,
    total_amount_fee INTEGER,
    total_amount_with_tax INTEGER,
    total_tax INTEGER,
    user_id INTEGER,
    warehouse_id INTEGER,
    zki_code VARCHAR(255),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_MoveCash (
    invoice_payment_type_id INTEGER PRIMARY KEY AUTOINCREMENT,
    amount INTEGER,
    invoice_id INTEGER,
    invoice_payment_type_uts TIMESTAMP,
    payment_number VARCHAR(255),
    payment_type_id INTEGER,
    payment_type_name VARCHAR(255),
    return_amount INTEGER
);

CREATE TABLE tRA_MoveCopy (
    anMoveCopyId INTEGER PRIMARY KEY AUTOINCREMENT,
    acMoveCopyUid VARCHAR(36),
    adCopyDatetime TIMESTAMP,
    anCopyNumber INTEGER,
    invoice_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_MoveItem (
    invoice_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acNote VARCHAR(255),
    anPrice INTEGER,
    discount_factor INTEGER,
    invoice_id INTEGER,
    invoice_item_uid VARCHAR(36),
    measure_ref VARCHAR(30),
    original_price INTEGER,
    original_price_commission INTEGER,
    original_price_fee INTEGER DEFAULT 0,
    original_price_with_tax INTEGER,
    price INTEGER,
    price_with_tax INTEGER,
    product_id INTEGER,
    product_name VARCHAR(100),
    quantity INTEGER,
    tax_factor VARCHAR(30),
    tax_group_id INTEGER,
    total_price_with_tax INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_MoveSubject (
    move_subject_id INTEGER PRIMARY KEY AUTOINCREMENT,
    address VARCHAR(255),
    invoice_id INTEGER,
    move_subject_uid VARCHAR(36),
    name VARCHAR(100),
    partner_id INTEGER,
    transaction_reference_number VARCHAR(255),
    vat_number VARCHAR(255),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_MoveTax (
    invoice_tax_id INTEGER PRIMARY KEY AUTOINCREMENT,
    base_amount INTEGER,
    invoice_id INTEGER,
    invoice_tax_uid VARCHAR(36),
    tax_amount INTEGER,
    tax_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_MoveVetInsurance (
    move_vet_insurance_id INTEGER PRIMARY KEY AUTOINCREMENT,
    insurance_amount INTEGER,
    insurance_factor INTEGER,
    insurance_name VARCHAR(100),
    insurance_policy_number VARCHAR(255),
    invoice_id INTEGER,
    move_vet_insurance_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_Move_Undo (
    invoice_change_id INTEGER PRIMARY KEY AUTOINCREMENT,
    change_parameter VARCHAR(255),
    change_uts TIMESTAMP,
    invoice_change_uid VARCHAR(36),
    invoice_id INTEGER,
    new_value VARCHAR(255),
    old_value VARCHAR(255),
    user_id INTEGER,
    user_name VARCHAR(100),
    version_uts TIMESTAMP,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_Order (
    order_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acDept VARCHAR(255),
    acKey VARCHAR(255),
    anCurrencyId INTEGER,
    anDocTypeId INTEGER,
    anFxRate INTEGER,
    clerk_id INTEGER,
    company_unit_id INTEGER,
    delivery_uts TIMESTAMP,
    device_id INTEGER,
    discount_factor INTEGER,
    is_in_pdv VARCHAR(1) CHECK (is_in_pdv IN ('Y','N')),
    note VARCHAR(1000),
    order_num INTEGER,
    order_ref VARCHAR(255),
    order_type VARCHAR(20),
    order_uid VARCHAR(36),
    order_uts TIMESTAMP,
    partner_id INTEGER,
    payment_uts TIMESTAMP,
    prsn3_id INTEGER,
    total_amount INTEGER,
    total_amount_fee INTEGER,
    total_amount_with_tax INTEGER,
    total_tax INTEGER,
    user_id INTEGER,
    warehouse_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_OrderItem (
    order_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acNote VARCHAR(255),
    anPrice INTEGER,
    delivery_uts TIMESTAMP,
    discount_factor INTEGER,
    measure_ref VARCHAR(30),
    order_id INTEGER,
    order_item_uid VARCHAR(36),
    original_price INTEGER,
    original_price_commission INTEGER,
    original_price_fee INTEGER DEFAULT 0,
    original_price_with_tax INTEGER,
    price INTEGER,
    price_with_tax INTEGER,
    product_id INTEGER,
    product_name VARCHAR(100),
    product_upc_code VARCHAR(255),
    quantity INTEGER,
    quantity_delivered INTEGER,
    tax_factor VARCHAR(30),
    tax_group_id INTEGER,
    total_price_with_tax INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_RSMoveData (
    rs_move_data_id INTEGER PRIMARY KEY AUTOINCREMENT,
    invoice_id INTEGER,
    invoice_number INTEGER,
    rs_move_data_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_RefPosDevice (
    device_id INTEGER PRIMARY KEY AUTOINCREMENT,
    company_unit_id INTEGER,
    device_number INTEGER,
    device_uid VARCHAR(36),
    expiry_date VARCHAR(19)
);

CREATE TABLE tRA_RefPosDeviceEnu (
    enu_device_id INTEGER PRIMARY KEY AUTOINCREMENT,
    business_premise_code VARCHAR(255),
    device_id INTEGER,
    enu_code VARCHAR(255),
    enu_device_uid VARCHAR(36),
    enu_number VARCHAR(255),
    has_pending_requests VARCHAR(1) CHECK (has_pending_requests IN ('Y','N')),
    is_active VARCHAR(1) CHECK (is_active IN ('Y','N')),
    pib VARCHAR(255),
    software_code VARCHAR(255),
    software_maintainer VARCHAR(255),
    type VARCHAR(255),
    valid_from TIMESTAMP,
    valid_to TIMESTAMP,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SecPermission (
    permission_id INTEGER PRIMARY KEY AUTOINCREMENT,
    description VARCHAR(255),
    permission_name VARCHAR(255),
    permission_uid VARCHAR(36)
);

CREATE TABLE tRA_SetCountry (
    anCountryId INTEGER PRIMARY KEY AUTOINCREMENT,
    acCountry VARCHAR(255),
    acCountryCode VARCHAR(255),
    acCountryCode2 VARCHAR(3),
    acCountryUid VARCHAR(36),
    adTimeChg TIMESTAMP,
    adTimeIns TIMESTAMP,
    anUserChg INTEGER,
    anUserIns INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetCurrency (
    anCurrencyId INTEGER PRIMARY KEY AUTOINCREMENT,
    acCurrency VARCHAR(255),
    acCurrencyUid VARCHAR(36),
    acName VARCHAR(100),
    adTimeChg TIMESTAMP,
    adTimeIns TIMESTAMP,
    anUserChg INTEGER,
    anUserIns INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetDocType (
    anDocTypeId INTEGER PRIMARY KEY AUTOINCREMENT,
    acDept VARCHAR(255),
    acDocType VARCHAR(255),
    acDocTypeUid VARCHAR(36),
    acName VARCHAR(100),
    acType VARCHAR(255),
    anDevice_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetItem (
    product_id INTEGER PRIMARY KEY AUTOINCREMENT,
    anPrice INTEGER,
    code VARCHAR(20),
    default_quantity INTEGER,
    is_active VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_tRA_SetItem_active CHECK (is_active IN ('Y','N')),
    is_composite VARCHAR(1) CHECK (is_composite IN ('Y','N')),
    is_for_sale VARCHAR(1) CHECK (is_for_sale IN ('Y','N')),
    is_scale VARCHAR(1) CHECK (is_scale IN ('Y','N')),
    is_track_warehouse VARCHAR(1) CHECK (is_track_warehouse IN ('Y','N')),
    is_visible VARCHAR(1) DEFAULT 'Y' CHECK (is_visible IN ('Y','N')),
    is_whole VARCHAR(1) CHECK (is_whole IN ('Y','N')),
    measure_id INTEGER,
    min_stock INTEGER,
    name VARCHAR(100),
    note VARCHAR(512),
    picture_id INTEGER,
    price INTEGER,
    price_commission INTEGER,
    price_fee INTEGER DEFAULT 0,
    price_with_tax INTEGER,
    product_category_id INTEGER,
    product_uid VARCHAR(36),
    setItemType_id INTEGER,
    sort INTEGER,
    tax_group_id INTEGER,
    upc_code VARCHAR(255),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetItemCateg (
    product_category_id INTEGER PRIMARY KEY AUTOINCREMENT,
    code VARCHAR(20),
    is_visible VARCHAR(1) DEFAULT 'Y' CHECK (is_visible IN ('Y','N')),
    name VARCHAR(100),
    product_category_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetItemType (
    setItemType_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acName VARCHAR(100),
    acSetOfItem VARCHAR(255),
    acType VARCHAR(255),
    setItemType_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetPayMet (
    payment_type_id INTEGER PRIMARY KEY AUTOINCREMENT,
    code VARCHAR(20),
    discount_factor INTEGER,
    name VARCHAR(100),
    payment_method VARCHAR(20),
    payment_type_uid VARCHAR(36),
    picture VARCHAR(255),
    picture_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetPostCode (
    anPostId INTEGER PRIMARY KEY AUTOINCREMENT,
    acCountryId INTEGER,
    acName VARCHAR(100),
    acPost VARCHAR(255),
    acPostUid VARCHAR(36),
    adTimeChg TIMESTAMP,
    adTimeIns TIMESTAMP,
    anUserChg INTEGER,
    anUserIns INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetProdSt (
    product_part_id INTEGER PRIMARY KEY AUTOINCREMENT,
    child_product_id INTEGER,
    measure_id INTEGER,
    product_id INTEGER,
    quantity INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetRSItemData (
    rs_item_data_id INTEGER PRIMARY KEY AUTOINCREMENT,
    plu INTEGER,
    product_id INTEGER,
    rs_item_data_uid VARCHAR(36),
    printer_sync_status VARCHAR(1),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetSubj (
    partner_id INTEGER PRIMARY KEY AUTOINCREMENT,
    acBuyer VARCHAR(1) CHECK (acBuyer IN ('Y','N')),
    acDept VARCHAR(1) CHECK (acDept IN ('Y','N')),
    acSupplier VARCHAR(1) CHECK (acSupplier IN ('Y','N')),
    acWarehouse VARCHAR(1) CHECK (acWarehouse IN ('Y','N')),
    anCountryId INTEGER,
    code VARCHAR(20),
    email VARCHAR(320),
    first_name VARCHAR(100),
    fiscal_number VARCHAR(20),
    is_active VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_tRA_SetSubj_active CHECK (is_active IN ('Y','N')),
    is_vat VARCHAR(1) CHECK (is_vat IN ('Y','N')),
    last_name VARCHAR(100),
    margin INTEGER,
    name VARCHAR(100),
    oib VARCHAR(255),
    partner_uid VARCHAR(36),
    region VARCHAR(100),
    right_to_forget VARCHAR(1) NOT NULL DEFAULT 'N' CONSTRAINT ck_tRA_SetSubj7 CHECK (right_to_forget IN ('Y','N')),
    street VARCHAR(100),
    street_num VARCHAR(255),
    town VARCHAR(100),
    zip_code VARCHAR(255),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetSubjUser (
    clerk_id INTEGER PRIMARY KEY AUTOINCREMENT,
    clerk_uid VARCHAR(36),
    partner_id INTEGER,
    user_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetTax (
    tax_id INTEGER PRIMARY KEY AUTOINCREMENT,
    code VARCHAR(20),
    factor INTEGER,
    tax_ref VARCHAR(255),
    tax_type VARCHAR(20),
    tax_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetUM (
    measure_id INTEGER PRIMARY KEY AUTOINCREMENT,
    code VARCHAR(20),
    measure_ref VARCHAR(30),
    measure_uid VARCHAR(36),
    name VARCHAR(100),
    quantity INTEGER,
    unit VARCHAR(20),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_SetUser (
    user_id INTEGER PRIMARY KEY AUTOINCREMENT,
    anUserId INTEGER,
    code VARCHAR(20),
    created_at TIMESTAMP,
    display_name VARCHAR(100),
    domain_name VARCHAR(100),
    email VARCHAR(320),
    is_active VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_tRA_SetUser_active CHECK (is_active IN ('Y','N')),
    is_gdpr VARCHAR(1) NOT NULL DEFAULT 'Y' CONSTRAINT ck_tRA_SetUser2 CHECK (is_gdpr IN ('Y','N')),
    oib VARCHAR(255),
    operator_code VARCHAR(10),
    password VARCHAR(128),
    pin VARCHAR(128),
    user_name VARCHAR(100),
    user_uid VARCHAR(36),
    usersite_username VARCHAR(50),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_Stock (
    warehouse_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    product_id INTEGER,
    quantity INTEGER,
    warehouse_id INTEGER,
    warehouse_item_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_Table (
    table_id INTEGER PRIMARY KEY AUTOINCREMENT,
    table_name VARCHAR(255),
    table_uid VARCHAR(36),
    user_id INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_TableItem (
    table_item_id INTEGER PRIMARY KEY AUTOINCREMENT,
    partial_quantity INTEGER DEFAULT 0,
    product_id INTEGER,
    table_id INTEGER,
    table_item_uid VARCHAR(36),
    total_quantity INTEGER,
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_UserGroup (
    group_id INTEGER PRIMARY KEY AUTOINCREMENT,
    display_name VARCHAR(100),
    group_name VARCHAR(100),
    group_uid VARCHAR(36)
);

CREATE TABLE tRA_ComConfiguration (
    configuration_id INTEGER PRIMARY KEY AUTOINCREMENT,
    name VARCHAR(100) NOT NULL UNIQUE,
    configuration_group VARCHAR(50),
    description VARCHAR(255),
    text_value VARCHAR(4000),
    device_uid VARCHAR(36),
    sync_status VARCHAR(1) DEFAULT 'W' CHECK (sync_status IN ('W','R','S'))
);

CREATE TABLE tRA_RefPosCounter (
    device_id INTEGER NOT NULL,
    counter_name VARCHAR(50) NOT NULL,
    business_year INTEGER NOT NULL,
    counter_value INTEGER NOT NULL DEFAULT 0,
    PRIMARY KEY (device_id, counter_name, business_year)
);

CREATE TABLE tRA_SetRSTaxType (
    tax_id INTEGER PRIMARY KEY,
    rs_tax_type VARCHAR(10)
);

CREATE TABLE tRA_SecSession (
    user_id INTEGER PRIMARY KEY,
    session_start_uts TIMESTAMP,
    session_end_uts TIMESTAMP
);

CREATE TABLE tRA_BillTaxGroupTax (
    tax_group_id INTEGER NOT NULL,
    tax_id INTEGER NOT NULL,
    PRIMARY KEY (tax_group_id, tax_id)
);

CREATE TABLE tRA_SecGroupPermission (
    group_id INTEGER NOT NULL,
    permission_id INTEGER NOT NULL,
    PRIMARY KEY (group_id, permission_id)
);

CREATE TABLE tRA_SetUserGroup (
    user_id INTEGER NOT NULL,
    group_id INTEGER NOT NULL,
    PRIMARY KEY (user_id, group_id)
);

CREATE TABLE tRA_SetUserUser (
    parent_user_id INTEGER NOT NULL,
    child_user_id INTEGER NOT NULL,
    PRIMARY KEY (parent_user_id, child_user_id)
);

CREATE TABLE tRA_TableInvoice (
    table_id INTEGER NOT NULL,
    invoice_id INTEGER NOT NULL,
    PRIMARY KEY (table_id, invoice_id)
);

