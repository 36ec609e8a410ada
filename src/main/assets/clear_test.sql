-- Debug menu "Clear database" (HomeActivity): removes documents, journals, counters and logs,
-- keeps master data, settings and users. Children before parents.
DELETE FROM tRA_TableInvoice;
DELETE FROM tRA_TableItem;
DELETE FROM tRA_LinkMoveItemOrderItem;
DELETE FROM tRA_LinkPackageInvoice;
DELETE FROM tRA_LinkPackageStreams;
DELETE FROM tRA_ExchangeStreams;
DELETE FROM tRA_ExchangePackage;
DELETE FROM tRA_MoveTax;
DELETE FROM tRA_MoveCash;
DELETE FROM tRA_MoveItem;
DELETE FROM tRA_MoveSubject;
DELETE FROM tRA_MoveCopy;
DELETE FROM tRA_Move_Undo;
DELETE FROM tRA_MoveVetInsurance;
DELETE FROM tRA_RSMoveData;
DELETE FROM tRA_LogFiskal;
DELETE FROM tRA_Move;
DELETE FROM tRA_OrderItem;
DELETE FROM tRA_Order;
DELETE FROM tRA_InventoryItem;
DELETE FROM tRA_Inventory;
DELETE FROM tRA_FiscalWorkPlaceCash;
DELETE FROM tRA_CashReg;
DELETE FROM tRA_RefPosCounter;
DELETE FROM tRA_LogUser;
DELETE FROM tRA_LogPartnerData;
