package com.tellemex.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.tellemex.data.model.FishMarket
import com.tellemex.data.model.LakeSpot
import javax.`annotation`.processing.Generated
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocationDao_Impl(
  __db: RoomDatabase,
) : LocationDao {
  private val __db: RoomDatabase

  private val __converters: Converters = Converters()

  private val __insertAdapterOfLakeSpot: EntityInsertAdapter<LakeSpot>

  private val __insertAdapterOfFishMarket: EntityInsertAdapter<FishMarket>
  init {
    this.__db = __db
    this.__insertAdapterOfLakeSpot = object : EntityInsertAdapter<LakeSpot>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `lakes` (`id`,`name`,`region`,`address`,`description`,`fishSpecies`,`dayTicketPrice`,`latitude`,`longitude`,`rating`,`amenities`,`imageUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LakeSpot) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.region)
        statement.bindText(4, entity.address)
        statement.bindText(5, entity.description)
        val _tmp: String = __converters.fromStringList(entity.fishSpecies)
        statement.bindText(6, _tmp)
        statement.bindText(7, entity.dayTicketPrice)
        statement.bindDouble(8, entity.latitude)
        statement.bindDouble(9, entity.longitude)
        statement.bindDouble(10, entity.rating)
        val _tmp_1: String = __converters.fromStringList(entity.amenities)
        statement.bindText(11, _tmp_1)
        statement.bindText(12, entity.imageUrl)
      }
    }
    this.__insertAdapterOfFishMarket = object : EntityInsertAdapter<FishMarket>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `fish_markets` (`id`,`name`,`region`,`address`,`description`,`specialty`,`openingHours`,`latitude`,`longitude`,`rating`,`imageUrl`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FishMarket) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.region)
        statement.bindText(4, entity.address)
        statement.bindText(5, entity.description)
        statement.bindText(6, entity.specialty)
        statement.bindText(7, entity.openingHours)
        statement.bindDouble(8, entity.latitude)
        statement.bindDouble(9, entity.longitude)
        statement.bindDouble(10, entity.rating)
        statement.bindText(11, entity.imageUrl)
      }
    }
  }

  public override suspend fun insertLakes(lakes: List<LakeSpot>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLakeSpot.insert(_connection, lakes)
  }

  public override suspend fun insertMarkets(markets: List<FishMarket>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfFishMarket.insert(_connection, markets)
  }

  public override fun getAllLakes(): Flow<List<LakeSpot>> {
    val _sql: String = "SELECT * FROM lakes"
    return createFlow(__db, false, arrayOf("lakes")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfFishSpecies: Int = getColumnIndexOrThrow(_stmt, "fishSpecies")
        val _columnIndexOfDayTicketPrice: Int = getColumnIndexOrThrow(_stmt, "dayTicketPrice")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfAmenities: Int = getColumnIndexOrThrow(_stmt, "amenities")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _result: MutableList<LakeSpot> = mutableListOf()
        while (_stmt.step()) {
          val _item: LakeSpot
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFishSpecies: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfFishSpecies)
          _tmpFishSpecies = __converters.toStringList(_tmp)
          val _tmpDayTicketPrice: String
          _tmpDayTicketPrice = _stmt.getText(_columnIndexOfDayTicketPrice)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpAmenities: List<String>
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAmenities)
          _tmpAmenities = __converters.toStringList(_tmp_1)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          _item = LakeSpot(_tmpId,_tmpName,_tmpRegion,_tmpAddress,_tmpDescription,_tmpFishSpecies,_tmpDayTicketPrice,_tmpLatitude,_tmpLongitude,_tmpRating,_tmpAmenities,_tmpImageUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllMarkets(): Flow<List<FishMarket>> {
    val _sql: String = "SELECT * FROM fish_markets"
    return createFlow(__db, false, arrayOf("fish_markets")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfRegion: Int = getColumnIndexOrThrow(_stmt, "region")
        val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSpecialty: Int = getColumnIndexOrThrow(_stmt, "specialty")
        val _columnIndexOfOpeningHours: Int = getColumnIndexOrThrow(_stmt, "openingHours")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _result: MutableList<FishMarket> = mutableListOf()
        while (_stmt.step()) {
          val _item: FishMarket
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpRegion: String
          _tmpRegion = _stmt.getText(_columnIndexOfRegion)
          val _tmpAddress: String
          _tmpAddress = _stmt.getText(_columnIndexOfAddress)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSpecialty: String
          _tmpSpecialty = _stmt.getText(_columnIndexOfSpecialty)
          val _tmpOpeningHours: String
          _tmpOpeningHours = _stmt.getText(_columnIndexOfOpeningHours)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpRating: Double
          _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          val _tmpImageUrl: String
          _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          _item = FishMarket(_tmpId,_tmpName,_tmpRegion,_tmpAddress,_tmpDescription,_tmpSpecialty,_tmpOpeningHours,_tmpLatitude,_tmpLongitude,_tmpRating,_tmpImageUrl)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAllLakes(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM lakes"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun clearAllMarkets(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM fish_markets"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
