package com.zenlelin.finance;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 0x7f060022;
        public static int coral_light = 0x7f06003c;
        public static int green = 0x7f06006b;
        public static int muted = 0x7f0602fc;
        public static int navy = 0x7f0602fd;
        public static int purple = 0x7f060308;
        public static int purple_light = 0x7f060309;
        public static int red = 0x7f06030a;
        public static int surface = 0x7f060311;
        public static int white = 0x7f06031a;

        private color() {
        }
    }

    public static final class drawable {
        public static int balance_gradient = 0x7f080079;
        public static int circle_dark = 0x7f080082;
        public static int circle_purple = 0x7f080083;
        public static int ic_arrow_back = 0x7f0800a0;
        public static int ic_fingerprint = 0x7f0800aa;
        public static int ic_google_drive = 0x7f0800ab;
        public static int ic_home = 0x7f0800ac;
        public static int ic_logout = 0x7f0800ae;
        public static int ic_overview = 0x7f0800b6;
        public static int ic_profile = 0x7f0800b7;
        public static int ic_reports = 0x7f0800b8;
        public static int ic_send = 0x7f0800ba;
        public static int ic_visibility = 0x7f0800bb;
        public static int ic_visibility_off = 0x7f0800bc;
        public static int mantra_logo = 0x7f0800c9;
        public static int rounded_card = 0x7f080107;
        public static int rounded_dark = 0x7f080108;
        public static int rounded_input = 0x7f080109;
        public static int rounded_outline = 0x7f08010a;
        public static int rounded_primary = 0x7f08010b;
        public static int rounded_purple = 0x7f08010c;
        public static int soft_coral = 0x7f08010d;
        public static int soft_purple = 0x7f08010e;
        public static int transaction_row = 0x7f080112;

        private drawable() {
        }
    }

    public static final class id {
        public static int add = 0x7f090043;
        public static int ai = 0x7f090046;
        public static int amount = 0x7f09004b;
        public static int analytics = 0x7f09004c;
        public static int back = 0x7f090056;
        public static int balance = 0x7f090057;
        public static int biometric = 0x7f09005c;
        public static int bookedClients = 0x7f09005e;
        public static int categories = 0x7f090063;
        public static int category = 0x7f090064;
        public static int client = 0x7f090071;
        public static int commission = 0x7f090076;
        public static int commissionAmount = 0x7f090077;
        public static int companyLogo = 0x7f090078;
        public static int contact = 0x7f09007b;
        public static int content = 0x7f09007d;
        public static int create = 0x7f090084;
        public static int deposit = 0x7f09008f;
        public static int description = 0x7f090090;
        public static int employee = 0x7f0900ac;
        public static int employeeCommission = 0x7f0900ad;
        public static int entryBalance = 0x7f0900b2;
        public static int entryDate = 0x7f0900b3;
        public static int expenseChoice = 0x7f0900b8;
        public static int expenses = 0x7f0900b9;
        public static int export = 0x7f0900ba;
        public static int form = 0x7f0900cd;
        public static int google = 0x7f0900d3;
        public static int home = 0x7f0900db;
        public static int income = 0x7f0900e5;
        public static int incomeChoice = 0x7f0900e6;
        public static int ledger = 0x7f0900f2;
        public static int list = 0x7f0900fa;
        public static int logout = 0x7f0900fd;
        public static int menu = 0x7f090117;
        public static int name = 0x7f09013a;
        public static int netIncomeAmount = 0x7f090142;
        public static int password = 0x7f090162;
        public static int payment = 0x7f090166;
        public static int phone = 0x7f090169;
        public static int privacy = 0x7f09016f;
        public static int profile = 0x7f090170;
        public static int quotation = 0x7f090173;
        public static int quotationHeading = 0x7f090174;
        public static int remarks = 0x7f090178;
        public static int reports = 0x7f09017a;
        public static int save = 0x7f090182;
        public static int scope = 0x7f090187;
        public static int security = 0x7f090198;
        public static int submit = 0x7f0901bb;
        public static int subtitle = 0x7f0901bd;
        public static int summary = 0x7f0901be;
        public static int title = 0x7f0901de;
        public static int transactionsList = 0x7f0901e5;
        public static int type = 0x7f0901f1;
        public static int versionFooter = 0x7f0901f7;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_add_transaction = 0x7f0d001c;
        public static int activity_category = 0x7f0d001d;
        public static int activity_login = 0x7f0d001e;
        public static int activity_main = 0x7f0d001f;
        public static int activity_page = 0x7f0d0020;
        public static int activity_quotation = 0x7f0d0021;

        private layout() {
        }
    }

    public static final class string {
        public static int add_entry_title = 0x7f10001b;
        public static int add_expense = 0x7f10001c;
        public static int add_income = 0x7f10001d;
        public static int add_symbol = 0x7f10001e;
        public static int already_have_account = 0x7f10001f;
        public static int app_name = 0x7f100021;
        public static int app_slogan = 0x7f100022;
        public static int app_version_footer = 0x7f100023;
        public static int back_symbol = 0x7f100025;
        public static int balance = 0x7f100026;
        public static int booked_clients = 0x7f100027;
        public static int categories_subtitle = 0x7f100035;
        public static int category = 0x7f100036;
        public static int client_company = 0x7f10003b;
        public static int client_name = 0x7f10003c;
        public static int commission_amount = 0x7f10003d;
        public static int commission_percent = 0x7f10003e;
        public static int commission_rate_hint = 0x7f10003f;
        public static int contact = 0x7f100053;
        public static int continue_with_google_drive = 0x7f100054;
        public static int create_account = 0x7f100055;
        public static int create_quotation = 0x7f100056;
        public static int create_share_pdf = 0x7f100057;
        public static int current_month_balance = 0x7f100058;
        public static int deposit = 0x7f10005a;
        public static int deposit_paid = 0x7f10005b;
        public static int employee = 0x7f10005c;
        public static int employee_commission = 0x7f10005d;
        public static int estimated_amount = 0x7f100060;
        public static int full_name = 0x7f10006b;
        public static int hidden_amount = 0x7f10006f;
        public static int hidden_expenses = 0x7f100070;
        public static int hidden_income = 0x7f100071;
        public static int hide_amounts = 0x7f100072;
        public static int home = 0x7f100074;
        public static int logout = 0x7f100077;
        public static int manage_categories = 0x7f100088;
        public static int mantra_finance_logo = 0x7f100089;
        public static int menu_symbol = 0x7f1000a0;
        public static int net_income_amount = 0x7f1000df;
        public static int new_category_name = 0x7f1000e0;
        public static int overview = 0x7f1000e1;
        public static int paid_to = 0x7f1000e2;
        public static int password = 0x7f1000e3;
        public static int phone_number = 0x7f1000e9;
        public static int profile = 0x7f1000ea;
        public static int project_service_title = 0x7f1000eb;
        public static int quotation_payment_terms = 0x7f1000ec;
        public static int quotation_subtitle = 0x7f1000ed;
        public static int recent_transactions = 0x7f1000ee;
        public static int remarks = 0x7f1000ef;
        public static int reports = 0x7f1000f0;
        public static int restoring_your_data = 0x7f1000f1;
        public static int save_category = 0x7f1000f2;
        public static int save_transaction = 0x7f1000f3;
        public static int scope_deliverables = 0x7f1000f4;
        public static int security_answer = 0x7f1000f9;
        public static int see_all = 0x7f1000fa;
        public static int service_description = 0x7f1000fb;
        public static int show_amounts = 0x7f1000fc;
        public static int sign_in = 0x7f1000ff;
        public static int sign_in_with_fingerprint = 0x7f100100;
        public static int total_amount = 0x7f100102;
        public static int transaction_date = 0x7f100103;
        public static int transaction_details = 0x7f100104;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MantraFinance = 0x7f110227;
        public static int Theme_MantraFinance_Splash = 0x7f110228;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f130000;

        private xml() {
        }
    }
}
