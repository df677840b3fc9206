/*
 * Has the same id, system and params shape as LCRequestBody, but types the system part as
 * TokenSystem and the params as TokenPhone; all three are read and written only through plain
 * accessors.
 */
package com.welnonor.secom.entity.lc;

public class TokenParam{
        private String id;
        private TokenSystem system;
        private TokenPhone params;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public TokenSystem getSystem() {
            return system;
        }

        public void setSystem(TokenSystem system) {
            this.system = system;
        }

        public TokenPhone getParams() {
            return params;
        }

        public void setParams(TokenPhone params) {
            this.params = params;
        }

    }
