<%-- Help panel of the stream target pages (ViewBasic, EditBasic) for the locale en: a blank placeholder. --%>
