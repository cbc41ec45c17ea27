package com.vmware.vidm.common.vertx.helpers;

import com.google.common.annotations.VisibleForTesting;

import io.vertx.ext.web.LanguageHeader;
import io.vertx.ext.web.ParsedHeaderValue;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocaleResolver {

    private static final Logger log = LoggerFactory.getLogger(LocaleResolver.class);

    private LocaleResolver() {
        // hide the implicit constructor
    }

    /**
     * Resolve locale from {@link LanguageHeader} with fallback to default locale in case of any error.
     *
     * @param languageHeader parsed language header
     * @return first user supported language if possible, default locale otherwise
     */
    public static Locale resolveLocale(LanguageHeader languageHeader) {
        // A null or blank header, or a tag that yields no candidates, falls back to Locale.US.
        // Example: "zh-Hant" becomes zh_TW, whose candidates are [zh_TW, zh], so zh_TW is
        // returned.
        Locale localeResolved =
                Optional.ofNullable(languageHeader)
                        .map(ParsedHeaderValue::value)
                        .filter(StringUtils::isNotBlank)
                        .map(Locale::forLanguageTag)
                        .map(LocaleResolver::getPossibleLocales)
                        .filter(locales -> !locales.isEmpty())
                        .map(locales -> locales.get(0))
                        .orElse(Locale.US);
        log.debug("Locale resolved: {} for language header: {}", localeResolved, languageHeader);
        return localeResolved;
    }

    /**
     * Get the list of locales to resolve from, ordered to retain maximum locale information.
     *
     * @param locale Incoming locale.
     * @return possible locales
     */
    @Nonnull
    @VisibleForTesting
    protected static List<Locale> getPossibleLocales(Locale locale) {
        // Normalising first lets the zh and pt mappings decide every candidate below.
        locale = parseLocale(locale);
        List<Locale> locales = new ArrayList<>();
        String language = locale.getLanguage();
        String country = locale.getCountry();
        String variant = locale.getVariant();
        String script = locale.getScript();
        // Builder not required when using new Locale(language, country, variant)
        if (!variant.isEmpty()) {
            // The full locale comes first only when it carries a variant. Otherwise the language,
            // script and region build below is the most specific entry.
            locales.add(locale);
        }
        if (!country.isEmpty()) {
            // A candidate whose subtags the Builder rejects is left out, and the remaining
            // candidates are still added.
            try {
                locales.add(
                        new Locale.Builder().setLanguage(language).setScript(script).setRegion(country).build());
            } catch (Exception e) {
            }
        }
        if (!script.isEmpty()) {
            try {
                locales.add(
                        new Locale.Builder().setLanguage(language).setScript(script).build());
            } catch (Exception e) {
            }

            // Candidates run from most to least specific. These two drop the script but keep the
            // region.
            if (!variant.isEmpty()) {
                try {
                    locales.add(
                            new Locale.Builder()
                                    .setLanguage(language)
                                    .setRegion(country)
                                    .setVariant(variant)
                                    .build());
                } catch (Exception e) {
                }
            }

            if (!country.isEmpty()) {
                try {
                    locales.add(
                            new Locale.Builder().setLanguage(language).setRegion(country).build());
                } catch (Exception e) {
                }
            }
        }
        if (!language.isEmpty()) {
            // The bare language is always the last and broadest candidate.
            locales.add(new Locale(language));
        }
        return locales;
    }

    /**
     * Convert the provided Locale with missing script or country to its
     * corresponding script or country.
     * @param locale
     * @return Locale with script or country.
     */
    private static Locale parseLocale(Locale locale) {

        // Traditional-script Chinese maps to zh_TW and loses its script subtag.
        if (locale.getLanguage().equals(new Locale("zh").getLanguage()) && locale.getScript().equalsIgnoreCase("hant")) {
            locale = new Locale("zh", "TW");
        }
        else if (locale.getLanguage().equals(new Locale("zh").getLanguage()) && (locale.getScript().equalsIgnoreCase("hans")
                || locale.getCountry().equalsIgnoreCase("SG") || locale.getCountry().isEmpty())) {
            // Simplified-script Chinese, and Chinese with region SG or with no region, maps to zh_CN.
            locale = new Locale("zh", "CN");
        }
        // Every Portuguese locale, whatever its region, maps to pt_BR.
        if (locale.getLanguage().equals(new Locale("pt").getLanguage())) {
            locale = new Locale("pt","BR");
        }

        return locale;
    }

}
