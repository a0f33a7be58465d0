/*
 * Builds a fixed palette of hex color strings, each wrapped in a NamedItem, for callers that need
 * a preset color list. A single static method returns a new list, with no shared state and no
 * required call order. The list holds 49 entries, and their order is the order of the add calls
 * below.
 */
package util2;

import app.blur.model.NamedItem;

import java.util.ArrayList;

public class ColorPresets {
    // A list of color values in #ffffff format
    public static ArrayList<NamedItem> getColorList()
    {
        // A new list is built on every call. A caller can therefore reorder, add to or remove from
        // its copy without changing what later callers receive.
        ArrayList<NamedItem> colorsList = new ArrayList<>();


        // Entries are added one by one in display-independent order. Index 0 is the first string
        // below and index 48 is the last. Each value keeps a leading hash and six hex digits, as
        // written.
        colorsList.add(new NamedItem("#FFFFFF"));
        colorsList.add(new NamedItem("#BBBBBB"));
        colorsList.add(new NamedItem("#4E4E4E"));
        colorsList.add(new NamedItem("#212121"));
        colorsList.add(new NamedItem("#000000"));
        colorsList.add(new NamedItem("#FAD8CE"));
        colorsList.add(new NamedItem("#FCAA9f"));
        colorsList.add(new NamedItem("#BF3246"));
        colorsList.add(new NamedItem("#C01B26"));
        colorsList.add(new NamedItem("#FCF4CA"));
        colorsList.add(new NamedItem("#F7E974"));
        colorsList.add(new NamedItem("#E9B35C"));
        colorsList.add(new NamedItem("#EF8242"));
        colorsList.add(new NamedItem("#DE421D"));
        colorsList.add(new NamedItem("#FDF1F1"));
        colorsList.add(new NamedItem("#FBE1E4"));
        colorsList.add(new NamedItem("#F5A3BA"));
        colorsList.add(new NamedItem("#F263A0"));
        colorsList.add(new NamedItem("#EC257A"));
        colorsList.add(new NamedItem("#E5D4E7"));
        colorsList.add(new NamedItem("#CFA3D8"));
        colorsList.add(new NamedItem("#B360AF"));
        colorsList.add(new NamedItem("#9D318E"));
        colorsList.add(new NamedItem("#63038C"));
        colorsList.add(new NamedItem("#A5CFF8"));
        colorsList.add(new NamedItem("#8CA8EA"));
        colorsList.add(new NamedItem("#3D5AA9"));
        colorsList.add(new NamedItem("#231F89"));
        colorsList.add(new NamedItem("#240082"));
        colorsList.add(new NamedItem("#B1E6F5"));
        colorsList.add(new NamedItem("#93E1FE"));
        colorsList.add(new NamedItem("#4AAECF"));
        colorsList.add(new NamedItem("#3E87BF"));
        colorsList.add(new NamedItem("#223E7E"));
        colorsList.add(new NamedItem("#E0EEE9"));
        colorsList.add(new NamedItem("#B7D1C5"));
        colorsList.add(new NamedItem("#61B09C"));
        colorsList.add(new NamedItem("#3C887B"));
        colorsList.add(new NamedItem("#27674E"));
        colorsList.add(new NamedItem("#D3E8A6"));
        colorsList.add(new NamedItem("#ADD187"));
        colorsList.add(new NamedItem("#A2B339"));
        colorsList.add(new NamedItem("#6E852B"));
        colorsList.add(new NamedItem("#3C6331"));
        colorsList.add(new NamedItem("#E2DAC0"));
        colorsList.add(new NamedItem("#D2C593"));
        colorsList.add(new NamedItem("#9E835B"));
        colorsList.add(new NamedItem("#6D4730"));
        colorsList.add(new NamedItem("#3C3129"));
        return colorsList;
    }
}
