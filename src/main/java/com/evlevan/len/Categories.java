/*
 * A fixed list of category names plus the default category, which is also the list's first entry.
 */
package com.evlevan.len;

import java.util.Arrays;
import java.util.List;

/**
 * Uygulamanın sabit kategori listesi.
 */
public final class Categories {

    public static final String DEFAULT = "Genel";

    /**
     * Arrays.asList is fixed-size: add or remove throws UnsupportedOperationException.
     */
    public static final List<String> ALL = Arrays.asList(
            "Genel", "Komedi", "Spor", "Müzik", "Oyun", "Teknoloji",
            "Bilim", "Sanat", "Yemek", "Seyahat", "Moda",
            "Film & Dizi", "Haber & Gündem", "Motivasyon",
            "Hayvanlar", "Eğitim", "Sağlık & Fitness",
            "İlişkiler", "Otomobil", "Doğa"
    );

    private Categories() {}
}
