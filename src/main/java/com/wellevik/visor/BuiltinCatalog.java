/*
 * Holds the fixed list of bundled projects, each pairing a string id with resource ids for its
 * title and description. A project holds one or more viewers: a single-view project reuses its own
 * id and title as its only viewer, while a multi-view project lists its viewers explicitly.
 */
package com.wellevik.visor;

final class BuiltinCatalog {
    static final class Viewer {
        final String id;
        final int title;

        Viewer(String id, int title) {
            this.id = id;
            this.title = title;
        }
    }

    static final class Project {
        final String id;
        final int title;
        final int description;
        final Viewer[] viewers;

        Project(String id, int title, int description) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.viewers = new Viewer[]{new Viewer(id, title)};
        }

        /**
         * Takes the project id from the first viewer, so at least one viewer must be passed or the
         * array access throws; description is left as 0.
         */
        Project(int title, Viewer... viewers) {
            this.id = viewers[0].id;
            this.title = title;
            this.description = 0;
            this.viewers = viewers;
        }

        /**
         * True only for projects built with more than one viewer, such as the three-viewer entry
         * in PROJECTS.
         */
        boolean hasMultipleViews() {
            return viewers.length > 1;
        }
    }

    static final Project[] PROJECTS = {
        new Project("visor-castell-de-peralada", R.string.original_peralada, R.string.peralada_desc),
        new Project("visor-juia", R.string.original_juia, R.string.juia_desc),
        new Project(R.string.original_portlligat,
            new Viewer("visor-portlligat", R.string.portlligat_general),
            new Viewer("visor-portlligat-portics-2-i-3", R.string.portlligat_assembly),
            new Viewer("visor-portlligat-comanda-2-portics-2-i-3", R.string.portlligat_order)),
        new Project("visor-macanet-de-cabrenys", R.string.project_macanet, R.string.macanet_desc),
        new Project("visor-vilanant", R.string.project_vilanant, R.string.vilanant_desc),
        new Project("visor-viladamat", R.string.project_viladamat, R.string.viladamat_desc)
    };

    private BuiltinCatalog() {
    }
}
