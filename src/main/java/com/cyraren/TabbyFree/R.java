package com.cyraren.TabbyFree;

public final class R {
    public static final class array {
        public static final int instNames=0x7f040002;
        public static final int tutMesses=0x7f040001;
        public static final int tutTitles=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int INST_ID_CELL=0x7f070006;
        public static final int SheetFXCancelB=0x7f07000a;
        public static final int SheetFXSaveB=0x7f070009;
        public static final int SheetFXTempoCB=0x7f070007;
        public static final int SheetFXTempoET=0x7f070008;
        public static final int StringFXCancelB=0x7f07000e;
        public static final int StringFXSaveB=0x7f07000d;
        public static final int StringFXVolumeCB=0x7f07000b;
        public static final int StringFXVolumeET=0x7f07000c;
        public static final int TrackFXBendCB=0x7f070011;
        public static final int TrackFXBendET=0x7f070012;
        public static final int TrackFXBendUnitTV=0x7f070013;
        public static final int TrackFXCancelB=0x7f07001d;
        public static final int TrackFXChorusCB=0x7f07001a;
        public static final int TrackFXChorusET=0x7f07001b;
        public static final int TrackFXInstCB=0x7f07000f;
        public static final int TrackFXInstSelB=0x7f070010;
        public static final int TrackFXModCB=0x7f070014;
        public static final int TrackFXModET=0x7f070015;
        public static final int TrackFXPanCB=0x7f070016;
        public static final int TrackFXPanET=0x7f070017;
        public static final int TrackFXReverbCB=0x7f070018;
        public static final int TrackFXReverbET=0x7f070019;
        public static final int TrackFXSaveB=0x7f07001c;
        public static final int browser_title=0x7f070000;
        public static final int cancel_save=0x7f070004;
        public static final int confirm_file_name=0x7f070003;
        public static final int dir_name=0x7f070005;
        public static final int in_string=0x7f070002;
        public static final int saveas_tv=0x7f070001;
    }
    public static final class layout {
        public static final int file_browser=0x7f030000;
        public static final int file_row=0x7f030001;
        public static final int input_string=0x7f030002;
        public static final int inst_row=0x7f030003;
        public static final int main=0x7f030004;
        public static final int view_sheet_effects=0x7f030005;
        public static final int view_string_effects=0x7f030006;
        public static final int view_track_effects=0x7f030007;
        public static final int view_track_tuning=0x7f030008;
    }
    public static final class string {
        public static final int addMeasures=0x7f06000f;
        public static final int app_name=0x7f060001;
        public static final int browser_files=0x7f060012;
        public static final int cancel=0x7f060006;
        public static final int cents=0x7f060013;
        public static final int confirm_file_text=0x7f060005;
        public static final int empty_folder=0x7f060007;
        public static final int file_alert=0x7f060008;
        public static final int file_name_empty=0x7f06000a;
        public static final int file_name_long=0x7f060009;
        public static final int finalMess=0x7f060015;
        public static final int finalTitle=0x7f060014;
        public static final int hello=0x7f060000;
        public static final int input_string_name=0x7f060002;
        public static final int insertQtr=0x7f06000c;
        public static final int inst_select_name=0x7f060003;
        public static final int remMeasures=0x7f060010;
        public static final int removeQtr=0x7f06000d;
        public static final int save_as_text=0x7f060004;
        public static final int setTempo=0x7f06000b;
        public static final int setTrackName=0x7f060011;
        public static final int setTuning=0x7f06000e;
        public static final int updates=0x7f060016;
    }
}
