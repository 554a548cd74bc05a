/*
 * Keeps hc records, with their members and devices, in step between the backend and the local
 * database. Backend calls go through HcService for the full hc list and through DeviceService for
 * single-hc operations. Successful responses are mapped into HcWithChildren or HcDeviceData rows
 * and written through hcDao before the caller receives them; callers get ClubEntity or
 * DeviceEntity objects built by the dbMapper extensions. Background list refreshes are fed into a
 * BehaviorSubject, throttled to one backend read per minute and subscribed once in init, while
 * requestHcData(true) skips that throttle. The DeviceDataSource overrides near the end only
 * forward to the named methods, some with their arguments reordered.
 */
package com.jalvetix.balance.device

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.lifecycle.Transformations
import com.jalvetix.balance.data.Database
import com.jalvetix.balance.device.dto.DeviceDao
import com.jalvetix.balance.device.dto.DeviceInfo
import com.jalvetix.balance.device.dto.HcBaseData
import com.jalvetix.balance.device.dto.HcDeviceData
import com.jalvetix.balance.device.dto.HcInfo
import com.jalvetix.balance.device.dto.HcMemberData
import com.jalvetix.balance.device.dto.HcWithChildren
import com.jalvetix.balance.device.dto.MemberDto
import com.jalvetix.balance.device.dto.ModeratorDto
import com.jalvetix.balance.device.entity.ClubEntity
import com.jalvetix.balance.device.entity.DeviceEntity
import com.jalvetix.balance.device.entity.MemberEntity
import com.jalvetix.balance.device.entity.ModeratorEntity
import com.jalvetix.balance.device.remote.DeviceService
import com.jalvetix.balance.device.remote.HcService
import com.jalvetix.balance.util.retryWithBackoff
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.internal.functions.Functions
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.threeten.bp.ZoneId
import timber.log.Timber

/** The name the application uses for the hc repository. */
typealias DeviceRepositoryImpl = HcRepositoryImpl

/**
 * Serves as the DeviceDataSource and also as its own LifecycleOwner, handing out a registry it
 * creates for itself.
 */
class HcRepositoryImpl(
  private val deviceApi: HcService,
  private val database: Database
) : DeviceDataSource, LifecycleOwner {
  /**
   * Holds the throttled refresh subscription made in init and every immediate fetch started by
   * requestHcData.
   */
  private val disposables = CompositeDisposable()
  /**
   * Each value pushed here asks for a background refresh; the value itself is ignored, so
   * requestHcData pushes 1.
   */
  private val deviceSubject: Subject<Any> = BehaviorSubject.create()
  private val lifecycleRegistry = LifecycleRegistry(this)

  /**
   * The refresh pipeline is subscribed once, on the io scheduler, for the life of the repository;
   * results and errors are only logged here, because the data reaches callers through the
   * database.
   */
  init {
    Timber.d("Settings up repository")

    disposables.add(observeHcDataUpdates()
    .subscribeOn(Schedulers.io())
    .subscribe(HcListLogger, HcQueryErrorLogger))
  }

  /**
   * On a successful response with a body, the returned device is saved for hcId before it is
   * mapped; any other response ends the stream with an exception that names the device id.
   */
  private fun observeDeviceStateChange(
    hcId: Int,
    deviceEntity: DeviceEntity,
    stateString: String
  ): Observable<DeviceEntity> {
    return DeviceService.of().updateDeviceState(
      hcId,
      deviceEntity.deviceId,
      stateString).toObservable()
      .subscribeOn(Schedulers.io())
      .doOnNext {
        if (it.isSuccessful && it.body() != null) {
          it.body()?.let { response -> listOf(response).map { device -> device.uiMapper(hcId) } }?.let { devices ->
            saveDevicesToDatabase(
              devices
            )
          }
        }
      }
      .map {
        if (it.isSuccessful && it.body() != null) {
          it.body()!!.dbMapper()
        } else {
          throw Exception("no such hc device, id = ${deviceEntity.deviceId}")
        }
      }
  }

  /**
   * throttleFirst lets the first request in each minute through and drops the rest, so requests at
   * 0 s, 20 s and 70 s start reads at 0 s and 70 s only.
   */
  private fun observeHcDataUpdates(): Observable<List<HcInfo>> {
    return deviceSubject
      .throttleFirst(1, TimeUnit.MINUTES)
      .flatMap {
        Timber.d("reading from backend, thread = %s", Thread.currentThread().name)
        // Errors are logged and swallowed inside flatMap, so one failed read ends just that inner
        // stream and later requests still reach the backend.
        fetchHcsFromBackend()
          .doOnError(HcQueryErrorLogger)
          .onErrorResumeNext(Observable.empty<List<HcInfo>>())
      }
  }

  /**
   * Retries follow retryWithBackoff; each list that arrives is stored before subscribers see it,
   * so fetchHcs and the refresh pipeline both update the database.
   */
  private fun fetchHcsFromBackend(): Observable<List<HcInfo>> {
    return deviceApi.listHcs().toObservable()
      .subscribeOn(Schedulers.io())
      .retryWhen(BackendRetryHandler)
      .doOnNext {
        Timber.d("doOnNext, thread = %s", Thread.currentThread().name)

        it.map { info -> info.uiMapper() }.let { hcs ->
          database.runInTransaction {
            saveHcsToDatabase(hcs)
          }
        }
      }
  }

  private fun saveDevicesToDatabase(devices: List<HcDeviceData>) {
    val deviceDao = database.hcDao()
    Timber.d("inserting devices = %s", devices)
    Timber.d("inserting devices result = %s", deviceDao.insertDevices(devices))
  }

  /**
   * Replaces each hc in the list. A null members or devices list leaves the stored rows untouched,
   * but an empty list deletes them all; the hc row is deleted and then re-inserted with the rest
   * in one batch.
   */
  private fun saveHcsToDatabase(list: List<HcWithChildren>) {
    val deviceDao = database.hcDao()
    list.forEach { hcWithChildren ->
      hcWithChildren.members?.let {
        deviceDao.deleteMembers(hcWithChildren.base.id)
        val insertMemberResult = deviceDao.insertMembers(it)
        Timber.d("inserting members result = %s", insertMemberResult)
      }
      hcWithChildren.devices?.let {
        deviceDao.deleteDevices(hcWithChildren.base.id)
        val insertDevicesResult = deviceDao.insertDevices(it)
        Timber.d("inserting devices result = %s", insertDevicesResult)
      }
      // The hc row is removed here and written back by insertHcs below, so every hc in the list
      // ends up as a fresh row.
      deviceDao.deleteHc(hcWithChildren.base.id)
    }
    val deviceBases = list.map{ it.base }
    Timber.d("inserting hcs = %s", list)
    val insertResult = deviceDao.insertHcs(deviceBases)
    Timber.d("inserting hcs result = %s", insertResult)
  }

  /**
   * The stored value is timeLeft multiplied by 60, so 30 becomes 1800; the call reports success
   * only when exactly one row matched both memberId and hcId.
   */
  private fun updateMemberInDatabase(memberId: Int, hcId: Int, timeLeft: Int): Boolean {
    val deviceDao = database.hcDao()
    val updateResult = deviceDao.updateMemberSeconds(memberId, hcId, timeLeft * 60)
    return updateResult == 1
  }


  private fun HcInfo.uiMapper(): HcWithChildren {
    // A missing moderator is stored as id -1 with an empty nick.
    val base = HcBaseData(
      this.id,
      this.name,
      this.secondsPerDay,
      this.remainingSeconds,
      this.isModerator,
      this.moderator?.id ?: -1,
      this.moderator?.nick ?: ""
      )
    val result = HcWithChildren(base)
    // Null device or member lists stay null here, which tells saveHcsToDatabase to keep the stored
    // children.
    result.devices = this.devices?.map {deviceInfo -> deviceInfo.uiMapper(base.id) }
    result.members = this.members?.map {memberDto ->  memberDto.uiMapper(base.id) }
    return result
  }

  private fun DeviceInfo.uiMapper(hc: Int): HcDeviceData {
    // The backend timestamp is moved to the device's default zone and stored as a local date-time
    // without an offset.
    return HcDeviceData(
      this.id,
      hc,
      this.name,
      this.state,
      this.extra?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDateTime()
    )
  }

  private fun MemberDto.uiMapper(hc: Int): HcMemberData {
    return HcMemberData(
      this.id,
      hc,
      this.nick,
      this.secondsPerDay,
      this.profileImageUrl
    )
  }

  /**
   * A missing profile image URL becomes an empty string.
   */
  private fun HcMemberData.uiMapper(): MemberEntity {
    return MemberEntity(this.id, this.nick, this.secondsPerDay, this.profileImageUrl ?: "")
  }

  private fun convertDataMembers(members: List<HcMemberData>): List<MemberEntity> {
    return members.map { member -> member.uiMapper() }
  }

  /**
   * Unlike uiMapper, null member or device lists become empty lists here.
   */
  private fun HcInfo.dbMapper(): ClubEntity {
    return ClubEntity (
      this.id,
      this.name,
      this.secondsPerDay,
      this.remainingSeconds,
      this.isModerator,
      this.moderator.dbMapper(),
      this.members?.map { memberDto ->  memberDto.dbMapper()} ?: emptyList(),
      this.devices?.map { deviceInfo ->  deviceInfo.dbMapper()} ?: emptyList())
  }

  private fun ModeratorDto?.dbMapper(): ModeratorEntity {
    return ModeratorEntity(this?.id ?: -1, this?.nick ?: "")
  }

  private fun MemberDto.dbMapper(): MemberEntity {
    return MemberEntity(    this.id,
      this.nick,
      this.secondsPerDay,
      this.profileImageUrl ?: "")
  }

  private fun DeviceInfo.dbMapper(): DeviceEntity {
    return DeviceEntity(
        this.id,
        this.name,
        this.state,
        this.extra?.atZoneSameInstant(ZoneId.systemDefault())?.toLocalDateTime()
      )
  }

  /**
   * Turns a ClubEntity back into a database row set, replacing null children with empty lists.
   */
  private fun ClubEntity.dbMapper(): HcWithChildren {
    val base = HcBaseData(
      clubId,
      name,
      secondsPerDay,
      remainingSeconds,
      isModerator,
      moderator.moderatorId,
      moderator.name)
    val result = HcWithChildren(base)
    result.devices = this.devices?.map {deviceInfo -> deviceInfo.uiMapperFull(base.id) } ?: emptyList()
    result.members = this.members?.map {memberDto ->  memberDto.uiMapperFull(base.id) } ?: emptyList()
    return result
  }

  private fun MemberEntity.uiMapperFull(hc: Int): HcMemberData {
    return HcMemberData(
      this.memberId,
      hc,
      this.nick,
      this.secondsPerDay,
      this.profileImageUrl
    )
  }

  /**
   * extra is copied as it is, because DeviceEntity already holds the local date-time made by
   * dbMapper.
   */
  private fun DeviceEntity.uiMapperFull(hc: Int): HcDeviceData {
    return HcDeviceData(
      this.deviceId,
      hc,
      this.name,
      this.state,
      this.extra
    )
  }

  /**
   * Members are read from the database, not the backend, so the callback fires again whenever a
   * save changes this hc's member rows, for as long as the activity's lifecycle allows.
   */
  fun observeMembers(
    activity: FragmentActivity,
    hcId: Int,
    observer: (List<MemberEntity>) -> Unit
  ) {
    val data = database.hcDao().getMembers(hcId)
    Transformations.map(data, this::convertDataMembers).observe(activity, MembersObserver(observer))
  }

  /**
   * Applies a new state string to one device of the given club and emits the device as the backend
   * returned it.
   */
  override fun updateDeviceSetting(
    hc: ClubEntity,
    device: DeviceEntity,
    stateString: String
  ): Observable<DeviceEntity> {
    return observeDeviceStateChange(
      hc.clubId,
      device,
      stateString)
      .subscribeOn(Schedulers.io())
  }

  /**
   * Emits the HTTP status code whatever it is; the local row is changed only on a successful
   * response, and a failed local update is only logged.
   */
  fun updateMemberTimeLeft(memberId: Int, hcId: Int, newTimeLeft: Int): Observable<Int> {
    return DeviceService.of().updateMemberSession(hcId, memberId, newTimeLeft).toObservable()
      .subscribeOn(Schedulers.io())
      .doOnNext {
        if (it.isSuccessful && !updateMemberInDatabase(memberId, hcId, newTimeLeft)) {
          Timber.w("Failed to update member %s for hc = %s in local database", memberId, hcId)
        }
      }
      .map { it.code()}
  }

  /**
   * Only a 201 response passes; any other code ends the stream with an exception, and the body of
   * the 201 response is what is emitted.
   */
  fun registerDevice(macAddress: String, name: String, hcId: Int): Observable<String> {
    return DeviceService.of().registerDevice(macAddress, name, hcId).toObservable()
      .subscribeOn(Schedulers.io())
      .doOnNext {
        if (!it.isSuccessful || it.code() != 201) {
          throw Exception("Failed to create HC with mac address = ${macAddress}, name = ${name}")
        }
      }.map {
        it.body()
      }
  }

  /**
   * Emits the HTTP status code without checking it and changes nothing locally.
   */
  fun inviteMember(hcId: Int, mobile: String, role: Int): Observable<Int> {
    return DeviceService.of().inviteMember(hcId, mobile, role).toObservable()
      .subscribeOn(Schedulers.io())
      .map {it.code() }
  }

  /**
   * Saves the returned hc and its children before emitting it as a ClubEntity; a failed or empty
   * response ends the stream with an exception naming hcId.
   */
  fun fetchHc(hcId: Int): Observable<ClubEntity> {
    return DeviceService.of().getHc(hcId).toObservable()
      .subscribeOn(Schedulers.io())
      .doOnNext {
        if (it.isSuccessful && it.body() != null) {
          saveHcsToDatabase(listOf(it.body()!!).map { hc -> hc.uiMapper() })
        }
      }
      .map {
        if (it.isSuccessful && it.body() != null) {
          it.body()!!.dbMapper()
        } else {
          throw Exception("no such hc, id = ${hcId}")
        }
      }
  }

  /**
   * The deletes run on a new thread, so the method returns before the tables are empty.
   */
  override fun clear() {
    thread {
      getDeviceDao()
    }
  }

  /**
   * Only the hc's base row is updated, on a new thread; its members and devices are not written.
   */
  fun updateHc(updatedHc: ClubEntity) {
    thread {
      database.hcDao().updateHcBase(updatedHc.dbMapper().base)
    }
  }

  fun requestHcData(immediate: Boolean) {
    Timber.d("request read hc data, immediate = %s", immediate)
    // An immediate read bypasses the one-minute throttle and is added to disposables, while a
    // deferred one may be dropped if another read started within the last minute.
    if (immediate) {
      disposables.add(fetchHcsFromBackend().subscribe(Functions.emptyConsumer(), BackendErrorLogger))
    } else {
      deviceSubject.onNext(1)
    }
  }

  // The names DeviceDataSource gives the methods above
  override fun fetchDevices(activity: FragmentActivity, offset: Int, callback: (List<MemberEntity>) -> Unit) = observeMembers(activity, offset, callback)
  /**
   * Argument order differs: index is passed as memberId, id as hcId and offset as the new time
   * left.
   */
  override fun countMembers(id: Int, index: Int, offset: Int) = updateMemberTimeLeft(index, id, offset)
  /**
   * limit is passed as hcId, users as the mobile number and offset as the role.
   */
  override fun getDeviceCount(limit: Int, users: String, offset: Int) = inviteMember(limit, users, offset)
  override fun observeDevice(id: Int) = fetchHc(id)
  override fun requestPairingCode(deviceMac: String, deviceName: String, offset: Int) = registerDevice(deviceMac, deviceName, offset)
  override fun saveDevice(device: ClubEntity) = updateHc(device)
  override fun setLoading(enabled: Boolean) = requestHcData(enabled)
  /**
   * Reads straight from the backend, so the list is also saved locally before it is mapped to
   * ClubEntity objects.
   */
  override fun fetchHcs(): Observable<List<ClubEntity>> = fetchHcsFromBackend().map { it.map { info -> info.dbMapper() } }

  override fun getLifecycle(): LifecycleRegistry {
    return lifecycleRegistry
  }

  private object HcListLogger : Consumer<List<HcInfo>> {
    override fun accept(list: List<HcInfo>) {
      Timber.d("Succesfully queried backend for hc data size = %s", list.size)
    }
  }

  private object HcQueryErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
      Timber.i(t, "Failed to query backend for hc data")
    }
  }

  /**
   * Logs every member list that arrives before passing it to the caller's callback.
   */
  private class MembersObserver(val observer: (List<MemberEntity>) -> Unit) : Observer<List<MemberEntity>> {
    override fun onChanged(members: List<MemberEntity>) {
      Timber.d("hc member list = %s", members)
      observer(members)
    }
  }

  /**
   * Lets retryWithBackoff decide when to resubscribe; when the stream it returns completes or
   * fails, retryWhen completes or fails the same way.
   */
  private object BackendRetryHandler : Function<Observable<Throwable>, ObservableSource<*>> {
    override fun apply(errors: Observable<Throwable>): ObservableSource<*> {
      return errors.retryWithBackoff()
    }
  }

  private object BackendErrorLogger : Consumer<Throwable> {
    override fun accept(t: Throwable) {
      Timber.i(t, "Failed to query backend for hc data")
    }
  }

  // Removes all stored hcs, members and devices.
  private fun getDeviceDao(): DeviceDao {
    val dao =
      database.hcDao()
    // Clears the hc, member and device tables in turn, with no transaction around them.
    dao.deleteHcs()
    dao.deleteMembers()
    dao.deleteDevices()
    return dao
  }
}
