/*
 * Maps an integer weather condition code to Portuguese text by using the code directly as an index
 * into a fixed table, with a bounds check that falls back to one shared text.
 */
package com.sylano.mozweather.lang;

/**
 * Gives the Portuguese text of the weather service's condition codes, 0 to 47; any other code,
 * 3200 among them, is "not available".
 */
public class PTYahooWeatherTranslator {

    final static String NOT_AVAILABLE = "Não disponível";

    /**
     * The array position is the code itself, and some codes share a text (11 and 12 are both
     * "Aguaceiros"), so inserting or removing an entry would shift the meaning of every later
     * code.
     */
    final static String[] CONDITIONS = {
            "Tornado", "Tempestade tropical", "Furacão", "Trovoadas fortes", "Trovoadas",
            "Chuva e neve", "Chuva e água-neve", "Neve e água-neve", "Chuvisco gelado", "Chuvisco",
            "Chuva gelada", "Aguaceiros", "Aguaceiros", "Flocos de neve", "Aguaceiros fracos de neve",
            "Neve com vento", "Neve", "Granizo", "Água-neve", "Poeira",
            "Nevoeiro", "Neblina", "Fumo", "Ventania", "Vento",
            "Frio", "Nublado", "Muito nublado", "Muito nublado", "Parcialmente nublado",
            "Parcialmente nublado", "Céu limpo", "Sol", "Bom tempo", "Bom tempo",
            "Chuva e granizo", "Calor", "Trovoadas isoladas", "Trovoadas dispersas", "Trovoadas dispersas",
            "Aguaceiros dispersos", "Neve forte", "Aguaceiros de neve dispersos", "Neve forte", "Parcialmente nublado",
            "Trovoada com aguaceiros", "Aguaceiros de neve", "Trovoada com aguaceiros isolados"};

    public String conditionForCode(int code) {
        // The range check comes before the index, so 30 gives "Parcialmente nublado" while -1 or
        // 48 give NOT_AVAILABLE instead of throwing ArrayIndexOutOfBoundsException.
        return code >= 0 && code < CONDITIONS.length ? CONDITIONS[code] : NOT_AVAILABLE;
    }
}
