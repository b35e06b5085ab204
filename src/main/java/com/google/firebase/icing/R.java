package com.google.firebase.icing;

public final class R {

  private R() {}

  public static final class attr {

    private attr() {}

    public static final int allowShortcuts = 0x7f04002c;
    public static final int contentProviderUri = 0x7f04014f;
    public static final int corpusId = 0x7f04015f;
    public static final int corpusVersion = 0x7f040160;
    public static final int defaultIntentAction = 0x7f040178;
    public static final int defaultIntentActivity = 0x7f040179;
    public static final int defaultIntentData = 0x7f04017a;
    public static final int documentMaxAgeSecs = 0x7f04018c;
    public static final int featureType = 0x7f0401db;
    public static final int indexPrefixes = 0x7f040237;
    public static final int inputEnabled = 0x7f04023e;
    public static final int noIndex = 0x7f040328;
    public static final int paramName = 0x7f04033f;
    public static final int paramValue = 0x7f040340;
    public static final int perAccountTemplate = 0x7f040348;
    public static final int schemaOrgProperty = 0x7f040375;
    public static final int schemaOrgType = 0x7f040376;
    public static final int searchEnabled = 0x7f04037b;
    public static final int searchLabel = 0x7f04037e;
    public static final int sectionContent = 0x7f040380;
    public static final int sectionFormat = 0x7f040381;
    public static final int sectionId = 0x7f040382;
    public static final int sectionType = 0x7f040383;
    public static final int sectionWeight = 0x7f040384;
    public static final int semanticallySearchable = 0x7f04038c;
    public static final int settingsDescription = 0x7f04038d;
    public static final int sourceClass = 0x7f0403a8;
    public static final int subsectionSeparator = 0x7f0403c7;
    public static final int toAddressesSection = 0x7f04044b;
    public static final int trimmable = 0x7f04046a;
    public static final int userInputSection = 0x7f04046f;
    public static final int userInputTag = 0x7f040470;
    public static final int userInputValue = 0x7f040471;
  }

  public static final class id {

    private id() {}

    public static final int contact = 0x7f0900e7;
    public static final int date = 0x7f0900f5;
    public static final int demote_common_words = 0x7f090102;
    public static final int demote_rfc822_hostnames = 0x7f090103;
    public static final int email = 0x7f09012f;
    public static final int html = 0x7f090183;
    public static final int icon_uri = 0x7f090187;
    public static final int index_entity_types = 0x7f09018e;
    public static final int instant_message = 0x7f090192;
    public static final int intent_action = 0x7f090193;
    public static final int intent_activity = 0x7f090194;
    public static final int intent_data = 0x7f090195;
    public static final int intent_data_id = 0x7f090196;
    public static final int intent_extra_data = 0x7f090197;
    public static final int large_icon_uri = 0x7f0901ae;
    public static final int match_global_nicknames = 0x7f0901c7;
    public static final int omnibox_title_section = 0x7f090228;
    public static final int omnibox_url_section = 0x7f090229;
    public static final int plain = 0x7f09023f;
    public static final int rfc822 = 0x7f090259;
    public static final int text1 = 0x7f0902e7;
    public static final int text2 = 0x7f0902e8;
    public static final int thing_proto = 0x7f0902fd;
    public static final int url = 0x7f090317;
  }

  public static final class styleable {

    private styleable() {}

    public static final int[] AppDataSearch = {};
    public static final int[] Corpus = {
      0x7f04014f, 0x7f04015f, 0x7f040160, 0x7f04018c, 0x7f040348, 0x7f040376, 0x7f04038c,
      0x7f04046a
    };
    public static final int Corpus_contentProviderUri = 0;
    public static final int Corpus_corpusId = 1;
    public static final int Corpus_corpusVersion = 2;
    public static final int Corpus_documentMaxAgeSecs = 3;
    public static final int Corpus_perAccountTemplate = 4;
    public static final int Corpus_schemaOrgType = 5;
    public static final int Corpus_semanticallySearchable = 6;
    public static final int Corpus_trimmable = 7;
    public static final int[] FeatureParam = {
      0x7f04033f, 0x7f040340
    };
    public static final int FeatureParam_paramName = 0;
    public static final int FeatureParam_paramValue = 1;
    public static final int[] GlobalSearch = {
      0x7f040178, 0x7f040179, 0x7f04017a, 0x7f04037b, 0x7f04037e, 0x7f04038d
    };
    public static final int GlobalSearchCorpus_allowShortcuts = 0;
    public static final int[] GlobalSearchCorpus = {
      0x7f04002c
    };
    public static final int[] GlobalSearchSection = {
      0x7f040380, 0x7f040383
    };
    public static final int GlobalSearch_defaultIntentAction = 0;
    public static final int GlobalSearch_defaultIntentActivity = 1;
    public static final int GlobalSearch_defaultIntentData = 2;
    public static final int GlobalSearch_searchEnabled = 3;
    public static final int GlobalSearch_searchLabel = 4;
    public static final int GlobalSearch_settingsDescription = 5;
    public static final int GlobalSearchSection_sectionContent = 0;
    public static final int GlobalSearchSection_sectionType = 1;

    public static final int[] IMECorpus = {
      0x7f04023e, 0x7f0403a8, 0x7f04044b, 0x7f04046f, 0x7f040470, 0x7f040471
    };
    public static final int IMECorpus_inputEnabled = 0;
    public static final int IMECorpus_sourceClass = 1;
    public static final int IMECorpus_toAddressesSection = 2;
    public static final int IMECorpus_userInputSection = 3;
    public static final int IMECorpus_userInputTag = 4;
    public static final int IMECorpus_userInputValue = 5;
    public static final int[] Section = {
      0x7f040237, 0x7f040328, 0x7f040375, 0x7f040381, 0x7f040382, 0x7f040384, 0x7f0403c7
    };
    public static final int Section_indexPrefixes = 0;
    public static final int Section_noIndex = 1;
    public static final int Section_schemaOrgProperty = 2;
    public static final int Section_sectionFormat = 3;
    public static final int Section_sectionId = 4;
    public static final int Section_sectionWeight = 5;
    public static final int Section_subsectionSeparator = 6;
    public static final int[] SectionFeature = {
      0x7f0401db
    };
    public static final int SectionFeature_featureType = 0;
  }
}
