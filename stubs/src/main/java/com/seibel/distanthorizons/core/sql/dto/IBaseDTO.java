// Stand-in for Distant Horizons's com.seibel.distanthorizons.core.sql.dto.IBaseDTO: only what Seed Renderer calls.
package com.seibel.distanthorizons.core.sql.dto;

public interface IBaseDTO<K> {
    K getKey();
}
