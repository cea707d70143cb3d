package com.example.meintv;

public final class R {
  private R() {}

  public static final class color {
    public static int accent = 2131099673;

    public static int bg = 2131099682;

    public static int muted = 2131099722;

    public static int panel = 2131099726;

    public static int text = 2131099747;

    private color() {}
  }

  public static final class drawable {
    public static int dialog_surface_bg = 2131230807;

    public static int ic_visibility = 2131230895;

    public static int ic_visibility_off = 2131230896;

    public static int input_bg = 2131230897;

    public static int item_bg = 2131230898;

    public static int meintv_icon = 2131230899;

    public static int meintv_tv_banner = 2131230900;

    public static int modern_button_bg = 2131230901;

    public static int movie_badge_bg = 2131230902;

    public static int netflix_button_bg = 2131230903;

    public static int panel_bg = 2131230917;

    public static int profile_dialog_input_bg = 2131230918;

    public static int profile_screen_bg = 2131230919;

    public static int program_cell_bg = 2131230920;

    public static int rail_button_bg = 2131230921;

    public static int series_season_button_bg = 2131230922;

    public static int tivexa_splash_background = 2131230924;

    private drawable() {}
  }

  public static final class id {
    public static int channelGroup = 2131361863;

    public static int channelLogo = 2131361864;

    public static int channelName = 2131361865;

    public static int currentSectionTitle = 2131361873;

    public static int epgChannelBox = 2131361884;

    public static int epgChannelLogo = 2131361885;

    public static int epgChannelName = 2131361886;

    public static int epgDescription = 2131361887;

    public static int epgGridList = 2131361888;

    public static int epgInfoPanel = 2131361889;

    public static int epgPreviewPanel = 2131361890;

    public static int epgPreviewPlayer = 2131361891;

    public static int epgSlot0 = 2131361892;

    public static int epgSlot1 = 2131361893;

    public static int epgSlot2 = 2131361894;

    public static int epgSlot3 = 2131361895;

    public static int epgStatus = 2131361896;

    public static int epgTime0 = 2131361897;

    public static int epgTime1 = 2131361898;

    public static int epgTime2 = 2131361899;

    public static int epgTime3 = 2131361900;

    public static int epgTitle = 2131361901;

    public static int epgUrl = 2131361902;

    public static int episodeDownloadButton = 2131361903;

    public static int episodeList = 2131361904;

    public static int episodeProgress = 2131361905;

    public static int episodeProgressText = 2131361906;

    public static int episodeSubtitle = 2131361907;

    public static int episodeTitle = 2131361908;

    public static int favoriteButton = 2131361961;

    public static int favoritesButton = 2131361962;

    public static int gridCurrentHeader = 2131361969;

    public static int gridNameHeader = 2131361970;

    public static int gridNextHeader = 2131361971;

    public static int groupList = 2131361972;

    public static int groupName = 2131361973;

    public static int liveButton = 2131361990;

    public static int m3uFileButton = 2131361991;

    public static int m3uFileStatus = 2131361992;

    public static int m3uUrl = 2131361993;

    public static int mainContent = 2131361994;

    public static int mediaGroup = 2131361995;

    public static int mediaList = 2131361996;

    public static int mediaLogo = 2131361997;

    public static int mediaName = 2131361998;

    public static int movieDetailBadge = 2131362003;

    public static int movieDetailClose = 2131362004;

    public static int movieDetailCover = 2131362005;

    public static int movieDetailDescription = 2131362006;

    public static int movieDetailFavorite = 2131362007;

    public static int movieDetailMeta = 2131362008;

    public static int movieDetailPlay = 2131362009;

    public static int movieDetailTitle = 2131362010;

    public static int movieDownloadButton = 2131362011;

    public static int movieProgress = 2131362012;

    public static int moviesButton = 2131362013;

    public static int navigationRail = 2131362015;

    public static int netflixButton = 2131362016;

    public static int playerEpg = 2131362027;

    public static int playerOverlay = 2131362028;

    public static int playerTitle = 2131362029;

    public static int playerView = 2131362030;

    public static int playlistSectionTitle = 2131362031;

    public static int previewDescription = 2131362033;

    public static int previewEpgButton = 2131362034;

    public static int previewHomeButton = 2131362035;

    public static int previewPlayer = 2131362036;

    public static int previewSubtitle = 2131362037;

    public static int previewTitle = 2131362038;

    public static int programButton = 2131362039;

    public static int programCurrent = 2131362040;

    public static int programDescription = 2131362041;

    public static int programNext = 2131362042;

    public static int programProgress = 2131362043;

    public static int programTime = 2131362044;

    public static int programTitle = 2131362045;

    public static int recentButton = 2131362049;

    public static int searchBox = 2131362057;

    public static int seriesButton = 2131362069;

    public static int seriesContinueButton = 2131362070;

    public static int seriesDescription = 2131362071;

    public static int seriesEpisodeHeader = 2131362072;

    public static int seriesHeroPoster = 2131362073;

    public static int seriesMeta = 2131362074;

    public static int seriesSeasonButton = 2131362075;

    public static int seriesSeasonChips = 2131362076;

    public static int seriesStatus = 2131362077;

    public static int seriesTitle = 2131362078;

    public static int serverHttp = 2131362079;

    public static int serverHttps = 2131362080;

    public static int sourceButton = 2131362085;

    public static int sourceName = 2131362086;

    public static int sourceSectionTitle = 2131362087;

    public static int statusText = 2131362095;

    public static int xtreamInfo = 2131362138;

    public static int xtreamPassword = 2131362139;

    public static int xtreamSectionTitle = 2131362140;

    public static int xtreamServer = 2131362141;

    public static int xtreamUser = 2131362142;

    private id() {}
  }

  public static final class layout {
    public static int activity_epg = 2131558428;

    public static int activity_main = 2131558429;

    public static int activity_player = 2131558430;

    public static int activity_series = 2131558431;

    public static int dialog_movie_detail = 2131558433;

    public static int dialog_source = 2131558434;

    public static int item_channel = 2131558447;

    public static int item_epg_grid_row = 2131558448;

    public static int item_episode = 2131558449;

    public static int item_group = 2131558450;

    public static int item_media = 2131558451;

    public static int item_movie = 2131558452;

    public static int item_movie_card = 2131558453;

    public static int item_program = 2131558454;

    public static int item_series_card = 2131558455;

    private layout() {}
  }

  public static final class style {
    public static int EpgSlotButton = 2131755169;

    public static int EpgTimeHeader = 2131755170;

    public static int MeinTvButton = 2131755203;

    public static int MeinTvDefaultButton = 2131755204;

    public static int MeinTvDialogButton = 2131755205;

    public static int MeinTvRailButton = 2131755206;

    public static int Theme_Tivexa = 2131755317;

    public static int Theme_Tivexa_Dialog = 2131755318;

    public static int Theme_Tivexa_Splash = 2131755319;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    private xml() {}
  }
}
